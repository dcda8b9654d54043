// Stand-in for the Paper API: a boss, such as the wither.
package org.bukkit.entity;

public interface Boss extends Entity {
}
