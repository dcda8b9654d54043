// Stand-in for the game server: a chest inventory with a title, printed as its viewer would see it.
package standin;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return items.length; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    /** Prints the title, then a line for each filled slot: its name and lore lines. */
    void print(String viewer) {
        System.out.println("[menu " + viewer + "] " + StandInServer.plain(title));
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null) continue;
            StringBuilder line = new StringBuilder(slot + ": " + StandInServer.plain(items[slot].getItemMeta().displayName()));
            List<Component> lore = items[slot].getItemMeta().lore();
            for (Component l : lore) line.append(" | ").append(StandInServer.plain(l));
            System.out.println(line);
        }
    }
}
