// Stand-in for the Bukkit API: an entity that flies and hits.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public abstract class Projectile extends Entity {

    private final ProjectileSource shooter;

    protected Projectile(EntityType type, Location at, ProjectileSource shooter) {
        super(type, at);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() {
        return shooter;
    }
}
