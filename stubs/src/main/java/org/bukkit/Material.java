// Stand-in for the Paper API: the item materials that the menu shows.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, CLOCK, COMPARATOR, COMPASS, ENDER_EYE, FILLED_MAP, GRASS_BLOCK, GRAY_DYE, IRON_SWORD, LIME_DYE,
    NAME_TAG, PLAYER_HEAD, TNT
}
