// Stand-in for the Bukkit API: an attribute's value.
package org.bukkit.attribute;

public final class AttributeInstance {

    private final double value;

    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() { return value; }
}
