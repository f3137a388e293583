package com.syvilix.comfycourtesy;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * The cabin's small toolkit of effects.
 *
 * <p>Every one of them is a thin wrapper around something Bukkit already does. What it
 * adds is two settings switches, which silence all sounds or all particles at once.</p>
 */
final class Fx {

    private final ComfyPlugin plugin;

    Fx(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    /** Plays a sound, honouring the config switch. */
    void sound(Location at, String key, float volume, float pitch) {
        // Each call checks the switch, so silencing takes effect from the next effect.
        if (!plugin.settings().sounds) {
            return;
        }
        World world = at.getWorld();
        if (world != null) {
            world.playSound(at, key, volume, pitch);
        }
    }

    /** Plays a sound to one player only. */
    void soundTo(Player player, String key, float volume, float pitch) {
        if (!plugin.settings().sounds) {
            return;
        }
        player.playSound(player.getLocation(), key, volume, pitch);
    }

    /** Spawns particles, honouring the config switch. */
    void particle(Location at, Particle particle, int count,
                  double dx, double dy, double dz, double speed) {
        if (!plugin.settings().particles) {
            return;
        }
        World world = at.getWorld();
        if (world != null) {
            world.spawnParticle(particle, at, count, dx, dy, dz, speed);
        }
    }

    /** A single particle drifting up out of a spot. */
    void rise(Location at, Particle particle, double height) {
        if (!plugin.settings().particles) {
            return;
        }
        World world = at.getWorld();
        if (world != null) {
            // With a count of 0 the offsets act as a direction, so the particle moves up.
            world.spawnParticle(particle, at, 0, 0.0D, height, 0.0D, 1.0D);
        }
    }

    /** The action bar above the hotbar. Not rate-limited. */
    void actionBar(Player player, String message) {
        player.spigot().sendMessage(
            ChatMessageType.ACTION_BAR,
            TextComponent.fromLegacyText(ComfyPlugin.c(message))
        );
    }

    /** Runs something a few ticks from now, on the main thread. */
    void later(long ticks, Runnable task) {
        // Delay is in server ticks, about 20 per second at full speed. 40 ticks is roughly two
        // seconds.
        Bukkit.getScheduler().runTaskLater(plugin, task, ticks);
    }

    /** Every player within a radius of a point. */
    List<Player> playersNear(Location at, double radius) {
        List<Player> out = new ArrayList<>();
        World world = at.getWorld();
        if (world == null) {
            return out;
        }
        // Comparing squared distances avoids a square root for each player. A radius of 20 gives a
        // limit of 400.
        double sq = radius * radius;
        // Only players in the same world are checked. The player at the centre is included.
        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= sq) {
                out.add(p);
            }
        }
        return out;
    }

    /** The horizontal centre of a block, raised by {@code up}. */
    static Location center(Block block, double up) {
        // Only x and z are centred. y is the block's base raised by up.
        return block.getLocation().add(0.5D, up, 0.5D);
    }
}
