// Stand-in for the Paper API: the server, as the plug-in and Bukkit reach it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Paper's Server declares many more methods; this stub lists only these.
 */
public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    int broadcast(Component message);
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    World getWorld(String name);
    Player getPlayer(UUID id);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
}
