// Stand-in for the Paper API: a world with its loaded chunks and entities.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Chunk[] getLoadedChunks();
    Chunk getChunkAt(int x, int z);
    List<Player> getPlayers();
    int getHighestBlockYAt(int x, int z);
}
