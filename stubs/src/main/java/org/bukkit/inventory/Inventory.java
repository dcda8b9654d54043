// Stand-in for the Paper API: a chest inventory of slots.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();
    int getSize();
    void setItem(int slot, ItemStack item);
}
