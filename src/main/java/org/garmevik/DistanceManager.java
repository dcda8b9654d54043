package org.garmevik;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

// Lowers view and simulation distance per player while a tier is engaged, announces the change, and restores the remembered values after a calm window.
final class DistanceManager implements Listener
{
	private final Garmevik plugin;
	private final Map<UUID, int[]> originals = new HashMap<>();
	private int level;
	private int recoverySeconds;

	DistanceManager(Garmevik plugin)
	{
		this.plugin = plugin;
	}

	int level()
	{
		return level;
	}

	private static int clamp(int value)
	{
		// The range is 2 to 32, so a configured 40 becomes 32 and 0 becomes 2.
		return Math.max(2, Math.min(32, value));
	}

	private int targetView(int forLevel)
	{
		return clamp(plugin.getConfig().getInt("dynamic-distance.tier" + forLevel + ".view-distance",
				forLevel == 2 ? 5 : 8));
	}

	private int targetSim(int forLevel)
	{
		return clamp(plugin.getConfig().getInt("dynamic-distance.tier" + forLevel + ".simulation-distance",
				forLevel == 2 ? 4 : 6));
	}

	// Resets the recovery countdown on every call while the condition persists. Only ever escalates - an already-lower tier wins.
	void apply(int newLevel)
	{
		FileConfiguration cfg = plugin.getConfig();
		if (!cfg.getBoolean("dynamic-distance.enabled", true))
			return;
		// This is reset before the level check, so a repeated call at the same tier still pushes
		// recovery back.
		recoverySeconds = 0; // the condition is live; recovery restarts from scratch
		if (newLevel <= level)
			return; // same tier, or a milder one: nothing to do
		level = newLevel;
		for (Player p : Bukkit.getOnlinePlayers())
			reduce(p);
		String raw = cfg.getString("dynamic-distance.applied-message", "");
		if (raw != null && !raw.isBlank())
			Bukkit.broadcast(plugin.msg(raw.replace("<view>", String.valueOf(targetView(level)))
					.replace("<sim>", String.valueOf(targetSim(level)))));
	}

	// Lowers a player's distances to the current tier in target worlds, remembering their own values exactly once.
	private void reduce(Player p)
	{
		if (level == 0 || !plugin.isTargetWorld(p.getWorld()))
			return;
		int view = targetView(level);
		int sim = targetSim(level);
		// Values are recorded only once, before any lowering, so moving up from tier 1 to tier 2
		// keeps the player's own settings rather than the tier-1 ones.
		originals.computeIfAbsent(p.getUniqueId(), id -> new int[]
				{
						p.getViewDistance(), p.getSimulationDistance()
				});
		// Distances are only ever lowered here. A player already below the target keeps their
		// lower setting.
		if (p.getViewDistance() > view)
			p.setViewDistance(view);
		if (p.getSimulationDistance() > sim)
			p.setSimulationDistance(sim);
	}

	// Restores every remembered online player and clears the tier.
	void restore()
	{
		if (level == 0 && originals.isEmpty())
			return;
		for (Map.Entry<UUID, int[]> entry : originals.entrySet())
		{
			Player p = Bukkit.getPlayer(entry.getKey());
			// The entries of offline players are still cleared below, and their settings are not
			// restored.
			if (p == null)
				continue; // offline
			p.setViewDistance(clamp(entry.getValue()[0]));
			p.setSimulationDistance(clamp(entry.getValue()[1]));
		}
		originals.clear();
		level = 0;
		recoverySeconds = 0;
	}

	// Counts consecutive calm ticks and restores once the hold-off window is met.
	void recoveryTick(boolean healthy)
	{
		if (level == 0)
			return;
		if (!healthy)
		{
			recoverySeconds = 0;
			return;
		}
		// The counter rises once per healthy call. With the default of 30, restore happens on the
		// 30th healthy call in a row.
		if (++recoverySeconds >= plugin.getConfig().getInt("dynamic-distance.restore-after-seconds", 30))
		{
			restore();
			announceRestored();
		}
	}

	void announceRestored()
	{
		String raw = plugin.getConfig().getString("dynamic-distance.restored-message", "");
		if (raw != null && !raw.isBlank())
			Bukkit.broadcast(plugin.msg(raw));
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent event)
	{
		if (level > 0)
			reduce(event.getPlayer());
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event)
	{
		originals.remove(event.getPlayer().getUniqueId());
	}
}
