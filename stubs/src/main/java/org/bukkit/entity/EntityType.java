// Stand-in for the Paper API: the entity types that the stand-in server can summon, keyed minecraft:<name>.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    ZOMBIE, SKELETON, CREEPER, ZOMBIE_VILLAGER, VILLAGER, COW, SHEEP, PIG, WOLF, WITHER, ITEM, PLAYER;
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
