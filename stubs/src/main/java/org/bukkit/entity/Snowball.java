// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public final class Snowball extends Projectile {

    private ItemStack item;

    public Snowball(Location at, ProjectileSource shooter) {
        super(EntityType.SNOWBALL, at, shooter);
    }

    /**
     * Stored only; Bukkit's getItem is absent.
     */
    public void setItem(ItemStack item) { this.item = item.clone(); }
}
