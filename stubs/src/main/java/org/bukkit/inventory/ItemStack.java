// Stand-in for the Paper API: an item of a material with its meta.
package org.bukkit.inventory;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material material;
    private ItemMeta meta = new Meta();
    public ItemStack(Material material) { this.material = material; }
    /**
     * Gives the held meta, not Paper's copy, so edits apply without setItemMeta.
     */
    public ItemMeta getItemMeta() { return meta; }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    private static final class Meta implements ItemMeta {
        private Component name;
        private List<Component> lore = List.of();
        public Component displayName() { return name; }
        public void displayName(Component name) { this.name = name; }
        public List<Component> lore() { return lore; }
        public void lore(List<? extends Component> lore) { this.lore = List.copyOf(lore); }
    }
}
