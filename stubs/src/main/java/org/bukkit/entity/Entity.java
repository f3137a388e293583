// Stand-in for the Bukkit API: an entity with a position, riders and persistent data.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {

    /** Stand-in: a rider's feet sit this far below its vehicle's position. */
    public static final double RIDER_DROP = 0.5;

    private final EntityType type;
    private final UUID id;
    private final PersistentDataContainer data = new PersistentDataContainer();
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private Entity vehicle;
    private boolean valid = true;
    private boolean gravity = true;
    private boolean persistent = true;
    private boolean invulnerable;
    private boolean silent;

    public Entity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location location, UUID id) {
        this.type = type;
        this.location = location.clone();
        this.id = id;
    }

    public EntityType getType() { return type; }
    public UUID getUniqueId() { return id; }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return valid; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }

    /** A copy of the position; a rider is carried by its vehicle. */
    public Location getLocation() {
        if (vehicle == null) return location.clone();
        Location at = vehicle.getLocation().add(0, -RIDER_DROP, 0);
        return new Location(at.getWorld(), at.getX(), at.getY(), at.getZ(), location.getYaw(), location.getPitch());
    }

    /** Refused while the entity carries a passenger; a rider gets off first. */
    public boolean teleport(Location to) {
        // Bukkit also refuses an entity that has been removed; this stub still moves one that is
        // no longer valid.
        if (!passengers.isEmpty()) return false;
        if (vehicle != null) vehicle.removePassenger(this);
        if (to.getWorld() != getWorld()) {
            getWorld().removeEntity(this);
            to.getWorld().add(this);
        }
        location = to.clone();
        return true;
    }

    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    public boolean addPassenger(Entity rider) {
        // Bukkit throws when an entity would ride itself and takes a rider off any current vehicle
        // first; here both cases give false.
        if (rider == this || !valid || rider.vehicle != null) return false;
        passengers.add(rider);
        rider.vehicle = this;
        return true;
    }

    /** The rider gets off where it sat. */
    public boolean removePassenger(Entity rider) {
        // No dismount event is fired here, so unlike Bukkit nothing can cancel the rider getting
        // off.
        if (!passengers.contains(rider)) return false;
        Location at = rider.getLocation();
        passengers.remove(rider);
        rider.vehicle = null;
        rider.location = at;
        return true;
    }

    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    /** Gone from the world; its riders get off. */
    public void remove() {
        for (Entity rider : getPassengers()) removePassenger(rider);
        if (vehicle != null) vehicle.removePassenger(this);
        valid = false;
        getWorld().removeEntity(this);
    }
}
