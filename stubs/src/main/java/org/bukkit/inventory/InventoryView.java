// Stand-in for the Paper API: an inventory as a player sees it open.
package org.bukkit.inventory;

public interface InventoryView {
    Inventory getTopInventory();
}
