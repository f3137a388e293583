// Stand-in for the Bukkit API: an attribute's value.
package org.bukkit.attribute;

public final class AttributeInstance {

    private double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() { return value; }
    public void setBaseValue(double value) { this.value = value; }
}
