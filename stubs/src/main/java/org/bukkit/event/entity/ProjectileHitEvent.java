// Stand-in for the Bukkit API.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * This extends Event, where Bukkit's ProjectileHitEvent extends EntityEvent.
 */
public final class ProjectileHitEvent extends Event implements Cancellable {

    private final Projectile entity;
    private final Entity hitEntity;
    private final Block hitBlock;
    private final BlockFace hitBlockFace;

    public ProjectileHitEvent(Projectile entity, Entity hitEntity, Block hitBlock, BlockFace hitBlockFace) {
        this.entity = entity;
        this.hitEntity = hitEntity;
        this.hitBlock = hitBlock;
        this.hitBlockFace = hitBlockFace;
    }

    public Projectile getEntity() {
        return entity;
    }

    public Entity getHitEntity() {
        return hitEntity;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    public BlockFace getHitBlockFace() {
        return hitBlockFace;
    }
}
