// Stand-in for the Paper API: an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    EntityType getType();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    Component customName();
    List<Entity> getPassengers();
    int getTicksLived();
    void remove();
}
