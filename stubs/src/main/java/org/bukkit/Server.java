// Stand-in for the Bukkit API: what a plug-in asks of the server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    Collection<Player> getOnlinePlayers();

    List<World> getWorlds();

    PluginCommand getPluginCommand(String name);

    /** Refuses a key that is already registered with IllegalStateException. */
    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);
}
