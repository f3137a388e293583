// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Location;

public final class ArmorStand extends Entity {

    private boolean visible = true;
    private boolean marker;
    private boolean basePlate = true;

    public ArmorStand(Location at) {
        super(EntityType.ARMOR_STAND, at);
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    /**
     * Stored only; Bukkit's hasBasePlate getter is absent.
     */
    public void setBasePlate(boolean basePlate) { this.basePlate = basePlate; }
}
