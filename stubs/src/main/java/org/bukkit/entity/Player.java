// Stand-in for the Paper API: a player online.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Sound;

/**
 * Paper's Player interface declares many more methods.
 */
public interface Player extends HumanEntity {
    void playSound(Location location, Sound sound, float volume, float pitch);
    int getViewDistance();
    void setViewDistance(int distance);
    int getSimulationDistance();
    void setSimulationDistance(int distance);
    CompletableFuture<Boolean> teleportAsync(Location location);
}
