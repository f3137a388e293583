/*
 * Reacts to players joining, leaving and dying. A join unlocks the custom recipes when they are
 * enabled in settings, while a quit or a death tells the managers to drop that player's state by
 * UUID.
 */
package com.syvilix.comfycourtesy;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Lifecycle bookkeeping: recipes on join, tidy-up on leave and death. */
final class ConnectionListener implements Listener {

    private final ComfyPlugin plugin;

    ConnectionListener(ComfyPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (plugin.settings().recipesEnabled) {
            plugin.items().discover(event.getPlayer());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Only leaving frees the player's seat; a death clears shower and dart state alone.
        plugin.seats().releaseFor(id);
        plugin.showers().forget(id);
        plugin.darts().forget(id);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        plugin.showers().forget(player.getUniqueId());
        plugin.darts().forget(player.getUniqueId());
    }
}
