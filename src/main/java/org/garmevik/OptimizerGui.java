/*
 * Builds three-row chest menus and turns clicks in them into calls on Garmevik. page() makes a
 * Page with its inventory, item() draws a slot and records its Runnable in the page's actions map,
 * and openMain or openWithBack shows the page to a player. onClick finds the Runnable by raw slot
 * and runs it. Each open builds a new Page from live plugin data, so a page's actions always match
 * the items it draws.
 */
package org.garmevik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

// The in-game menu: a main page with the state and the actions, and pages for the busiest chunks, the chunk generators and the whitelist. Each page is a chest inventory whose own holder keeps the action of every slot, so a click is known by its holder, never by its title.
final class OptimizerGui implements Listener
{
	/**
	 * Slots 0 to 26, so BACK is 26.
	 */
	private static final int SIZE = 27;
	// The last slot of every page but the main one leads back to the main menu.
	private static final int BACK = SIZE - 1;

	/**
	 * Holder of one menu inventory; actions maps a slot to the code its click runs.
	 */
	private static final class Page implements InventoryHolder
	{
		final Map<Integer, Runnable> actions = new HashMap<>();
		Inventory inventory;

		@Override
		public Inventory getInventory()
		{
			return inventory;
		}
	}

	private final Garmevik plugin;

	OptimizerGui(Garmevik plugin)
	{
		this.plugin = plugin;
	}

	private Page page(String title)
	{
		Page page = new Page();
		// The inventory takes the page as its holder, so it can only be stored into the page
		// afterwards.
		page.inventory = Bukkit.createInventory(page, SIZE, plugin.msg(title));
		return page;
	}

	// A null action leaves the slot without one: a click on it does nothing.
	private void item(Page page, int slot, Material material, String name, List<String> lore, Runnable action)
	{
		ItemStack item = new ItemStack(material);
		ItemMeta meta = item.getItemMeta();
		meta.displayName(plugin.msg(name));
		List<Component> lines = new ArrayList<>();
		for (String line : lore)
			lines.add(plugin.msg(line));
		meta.lore(lines);
		item.setItemMeta(meta);
		// Drawing twice on one slot replaces the item, but a null action leaves an earlier action
		// of that slot in place.
		page.inventory.setItem(slot, item);
		if (action != null)
			page.actions.put(slot, action);
	}

	private void openWithBack(Player p, Page page)
	{
		// Drawn last, so it owns slot 26 even if a list reached it.
		item(page, BACK, Material.ARROW, "<gray>back", List.of(), () -> openMain(p));
		p.openInventory(page.inventory);
	}

	// Every action opens the main menu again, so that it shows the new state.
	void openMain(Player p)
	{
		Page page = page("<dark_gray>Optimizer");
		DistanceManager distance = plugin.distance();
		// Level 0 is normal; higher levels are tiers, e.g. level 2 reads reduced (tier 2).
		boolean reduced = distance.level() > 0;
		String tier = reduced ? "reduced (tier " + distance.level() + ")" : "normal";
		item(page, 4, Material.CLOCK, "<white>status", List.of(
				"<gray>avg tps: <white>" + String.format("%.1f", plugin.getAverageTps()),
				"<gray>state: <white>" + plugin.stateName(),
				"<gray>warning pending: <white>" + (plugin.isWarningPending() ? "yes" : "no"),
				"<gray>distance: <white>" + tier), null);
		item(page, 10, Material.IRON_SWORD, "<yellow>run tier 1 now", List.of("<gray>removes monsters"), () ->
		{
			plugin.forceRun(false);
			openMain(p);
		});
		item(page, 11, Material.TNT, "<red>run tier 2 now",
				List.of("<gray>removes monsters, old items and surplus animals"), () ->
				{
					// True here and false under the tier 1 item; both reopen the menu, so the
					// status item shows the result.
					plugin.forceRun(true);
					openMain(p);
				});
		item(page, 12, Material.COMPASS, "<white>busiest chunks", List.of("<gray>click one to go there"),
				() -> openChunks(p));
		item(page, 13, Material.GRASS_BLOCK, "<white>chunk generators", List.of("<gray>new chunks per minute"),
				() -> openGenerators(p));
		// Only a reduced distance has anything to restore.
		item(page, 14, Material.ENDER_EYE, "<white>distance: " + tier,
				reduced ? List.of("<gray>click to restore") : List.of(), reduced ? () ->
				{
					// Restore comes before the announcement; the rebuilt menu then shows normal,
					// with no action on slot 14.
					distance.restore();
					distance.announceRestored();
					openMain(p);
				} : null);
		item(page, 15, Material.NAME_TAG, "<white>whitelist", List.of("<gray>entity types that are never removed"),
				() -> openWhitelist(p));
		item(page, 16, Material.COMPARATOR, "<white>reload", List.of("<gray>re-reads config.yml"), () ->
		{
			plugin.reloadAll();
			p.sendMessage(plugin.msg("<green>[Optimizer] config reloaded."));
			openMain(p);
		});
		p.openInventory(page.inventory);
	}

	private void openChunks(Player p)
	{
		Page page = page("<dark_gray>Busiest chunks");
		// At most 26 chunks of the player's current world fill slots 0 to 25 in the order
		// returned; each action keeps its own ChunkInfo.
		int slot = 0;
		for (Garmevik.ChunkInfo c : plugin.busiestChunks(p.getWorld(), BACK))
			item(page, slot++, Material.FILLED_MAP, "<white>" + c.x() + " " + c.y() + " " + c.z(), List.of(
					"<gray>chunk " + c.cx() + ", " + c.cz(),
					"<gray>entities: <white>" + c.total() + "<gray> | hostile: <white>" + c.hostile(),
					"<gray>most: <white>" + c.topType() + " <gray>x<white>" + c.topCount(),
					"<gray>click to teleport"), () ->
					{
						// The only action that closes the menu instead of opening a page.
						plugin.teleportTo(p, c);
						p.closeInventory();
					});
		openWithBack(p, page);
	}

	private void openGenerators(Player p)
	{
		Page page = page("<dark_gray>Chunk generators");
		// Up to 25 rows fill slots 0 to 24 without actions, so a click on a player is only
		// cancelled.
		int slot = 0;
		// The slot before the back item holds the reset.
		for (ChunkTracker.Row r : plugin.tracker().top(BACK - 1))
			item(page, slot++, Material.PLAYER_HEAD, "<white>" + Garmevik.raw(r.name()), List.of(
					"<gray>new chunks/min: <white>" + r.perMinute(),
					"<gray>total: <white>" + r.total()), null);
		item(page, BACK - 1, Material.BARRIER, "<red>reset", List.of("<gray>clears the counts"), () ->
		{
			plugin.tracker().reset();
			p.sendMessage(plugin.msg("<green>[Optimizer] chunk generation stats reset."));
			openGenerators(p);
		});
		openWithBack(p, page);
	}

	// The types of the mobs in the loaded chunks of the player's world, each with whether it is protected.
	private void openWhitelist(Player p)
	{
		Page page = page("<dark_gray>Whitelist");
		// A TreeSet keeps each type once and sorts them, so slots follow name order, villager
		// before zombie; getKey() drops the namespace, e.g. zombie.
		Set<String> keys = new TreeSet<>();
		for (Mob mob : p.getWorld().getEntitiesByClass(Mob.class))
			keys.add(mob.getType().getKey().getKey());
		int slot = 0;
		for (String key : keys)
		{
			// Only 26 types fit before the back item; later ones are not shown.
			if (slot == BACK)
				break;
			// Checked first, so a built-in type shows as locked even if isProtectedKey would
			// accept it.
			if (plugin.isBuiltIn(key))
				item(page, slot++, Material.BARRIER, "<white>" + key, List.of("<gray>built-in: locked"), () ->
						p.sendMessage(plugin.msg("<red>[Optimizer] " + key
								+ " is built-in protected and cannot be changed.")));
			else if (plugin.isProtectedKey(key))
				item(page, slot++, Material.LIME_DYE, "<white>" + key, List.of("<green>protected", "<gray>click to remove"), () ->
				{
					plugin.removeWhitelist(key);
					p.sendMessage(plugin.msg("<green>[Optimizer] " + key + " removed from the whitelist."));
					// The rebuilt page reads the updated whitelist, so the dye switches between
					// lime and gray.
					openWhitelist(p);
				});
			else
				item(page, slot++, Material.GRAY_DYE, "<white>" + key, List.of("<gray>not protected", "<gray>click to protect"), () ->
				{
					plugin.addWhitelist(key);
					p.sendMessage(plugin.msg("<green>[Optimizer] " + key + " will no longer be removed."));
					openWhitelist(p);
				});
		}
		openWithBack(p, page);
	}

	@EventHandler
	public void onClick(InventoryClickEvent event)
	{
		// Inventories that are not the menu's own pages are left alone.
		if (!(event.getInventory().getHolder() instanceof Page page))
			return;
		// Nothing can be taken out of a menu, not even from a slot without an action.
		event.setCancelled(true);
		// Raw slots count the top inventory first, so clicks in the player's own inventory get 27
		// and up and find no action.
		Runnable action = page.actions.get(event.getRawSlot());
		if (action != null)
			action.run();
	}
}
