// Stand-in for the Paper API: a hostile entity.
package org.bukkit.entity;

public interface Enemy extends Entity {
}
