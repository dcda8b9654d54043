// Stand-in for the Paper API: a loaded 16 x 16 column of a world.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
}
