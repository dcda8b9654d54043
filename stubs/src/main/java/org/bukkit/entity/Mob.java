// Stand-in for the Paper API: a living entity with a mind of its own.
package org.bukkit.entity;

public interface Mob extends Entity {
    boolean isLeashed();
}
