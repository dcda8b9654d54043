package org.garmevik;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;

// Who is generating new chunks, and how fast. Each new chunk is attributed to the nearest player in its world within 48 chunks. That attribution is a close approximation, not an exact deed.
final class ChunkTracker implements Listener
{
	private static final int WINDOW_SECONDS = 60;
	// Squared chunk distance within which a new chunk counts as a player's own work.
	private static final long MAX_DISTANCE_SQ = 48L * 48L; // 2304

	record Row(UUID id, String name, int perMinute, long total)
	{
	}

	// Per-minute history is kept in 60 one-second buckets indexed by second % 60; buckets for seconds that passed since the last update are zeroed before they are read or added to.
	private static final class Stats
	{
		final String name;
		final int[] buckets = new int[WINDOW_SECONDS];
		long lastSecond;
		long total;
		long lastAlertMillis;

		Stats(String name, long nowSecond)
		{
			this.name = name;
			this.lastSecond = nowSecond;
		}

		// Zero the buckets between the last seen second and now, so a player who paused for several seconds doesn't carry stale counts.
		private void advance(long nowSecond)
		{
			// Nothing is cleared when the clock stands still or steps back.
			if (nowSecond <= lastSecond)
				return;
			// After a gap of a full window or more, every bucket is stale. The loop would only
			// wrap around and clear the same buckets again.
			if (nowSecond - lastSecond >= WINDOW_SECONDS)
				Arrays.fill(buckets, 0);
			else
				for (long s = lastSecond + 1; s <= nowSecond; s++)
					buckets[(int) (s % WINDOW_SECONDS)] = 0;
			lastSecond = nowSecond;
		}

		void add(long nowSecond)
		{
			advance(nowSecond);
			// For example, second 125 lands in bucket 5 and shares it with seconds 65 and 185.
			// Calling advance first clears the counts left there by those seconds.
			buckets[(int) (nowSecond % WINDOW_SECONDS)]++;
			total++;
		}

		int recent(long nowSecond)
		{
			advance(nowSecond);
			int sum = 0;
			for (int b : buckets)
				sum += b;
			return sum;
		}
	}

	private final Garmevik plugin;
	private final Map<UUID, Stats> stats = new HashMap<>();
	private long unattributed;  // new chunks near no one

	ChunkTracker(Garmevik plugin)
	{
		this.plugin = plugin;
		// 200 ticks is 10 seconds at 20 ticks per second, and the first check also runs after 10
		// seconds.
		Bukkit.getScheduler().runTaskTimer(plugin, this::checkAlerts, 200L, 200L);    // every 10s
	}

	private static long nowSecond()
	{
		return System.currentTimeMillis() / 1000;
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onChunkLoad(ChunkLoadEvent event)
	{
		if (!event.isNewChunk())
			return;
		// Gated by its own flag: when the tracker is off, there is no attribution and no map entry.
		if (!plugin.getConfig().getBoolean("chunk-tracker.enabled", true))
			return;
		int cx = event.getChunk().getX();
		int cz = event.getChunk().getZ();
		Player nearest = null;
		long best = Long.MAX_VALUE;
		for (Player p : event.getWorld().getPlayers())
		{
			Location loc = p.getLocation();
			// Shifting block coordinates right by 4 gives chunk coordinates, and it floors
			// negative values, so block -1 falls in chunk -1. The deltas are longs so that
			// squaring them cannot overflow.
			long dx = (loc.getBlockX() >> 4) - cx;
			long dz = (loc.getBlockZ() >> 4) - cz;
			long dist = dx * dx + dz * dz;
			// A strict comparison means that, of players at equal distance, the first one listed
			// keeps the chunk.
			if (dist < best)
			{
				best = dist;
				nearest = p;
			}
		}
		// A player exactly 48 chunks away (distance squared 2304) still gets the chunk.
		if (nearest == null || best > MAX_DISTANCE_SQ)
		{
			unattributed++;
			return;
		}
		long sec = nowSecond();
		Player generator = nearest; // effectively final, for the lambda
		stats.computeIfAbsent(generator.getUniqueId(), id ->
				new Stats(generator.getName(), sec)).add(sec);
	}

	@EventHandler
	public void onQuit(PlayerQuitEvent event)
	{
		// Quitting drops the whole history, so a player who rejoins starts again from zero.
		stats.remove(event.getPlayer().getUniqueId());
	}

	// Ranked by recent speed, ties broken by lifetime total - "who is eating the world right now" rather than "who has ever".
	List<Row> top(int limit)
	{
		long sec = nowSecond();
		List<Row> rows = new ArrayList<>();
		for (Map.Entry<UUID, Stats> en : stats.entrySet())
		{
			Stats s = en.getValue();
			if (s.total == 0)
				continue;
			rows.add(new Row(en.getKey(), s.name, s.recent(sec), s.total));
		}
		rows.sort(Comparator.comparingInt(Row::perMinute).reversed()
				.thenComparing(Comparator.comparingLong(Row::total).reversed()));
		// The sublist is copied so the caller does not hold a view backed by the full list.
		return rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
	}

	void reset()
	{
		stats.clear();
		unattributed = 0;
	}

	// The single worst culprit. Empty when nobody is generating chunks.
	String topSummary()
	{
		List<Row> rows = top(1);
		// A rate of 0 means the top player generated chunks earlier but none in the last minute.
		if (rows.isEmpty() || rows.get(0).perMinute() == 0)
			return "";
		Row r = rows.get(0);
		return ", top chunk generator=" + r.name() + " (" + r.perMinute() + "/min)";
	}

	void sendReport(CommandSender sender)
	{
		List<Row> rows = top(10);
		sender.sendMessage(plugin.msg("<gray>--- <white>chunk generation<gray> ---"));
		if (rows.isEmpty())
			sender.sendMessage(plugin.msg("<gray>no chunks generated since the last reset."));
		int n = 0;
		for (Row r : rows)
			sender.sendMessage(plugin.msg("<dark_gray>#" + (++n) + " <white>"
					+ Garmevik.raw(r.name())
					+ " <gray>- <white>" + r.perMinute() + "<gray> new chunks/min, <white>"
					+ r.total() + "<gray> total"));
		if (unattributed > 0)
			sender.sendMessage(plugin.msg("<gray>not near any player: <white>" + unattributed));
	}

	// Warns admins about a player generating chunks above the configured rate. Each player alerts at most once a minute.
	private void checkAlerts()
	{
		FileConfiguration cfg = plugin.getConfig();
		if (!cfg.getBoolean("chunk-tracker.enabled", true))
			return;
		int threshold = cfg.getInt("chunk-tracker.alert-per-minute", 200);
		if (threshold <= 0)
			return;
		long sec = nowSecond();
		long nowMs = System.currentTimeMillis();
		for (Stats s : stats.values())
		{
			int perMinute = s.recent(sec);
			// lastAlertMillis starts at 0, so a player's first crossing of the threshold alerts at
			// once.
			if (perMinute < threshold || nowMs - s.lastAlertMillis < 60000)
				continue;
			s.lastAlertMillis = nowMs;
			Component alert = plugin.msg("<yellow>[Optimizer] " + Garmevik.raw(s.name)
					+ " is generating " + perMinute + " new chunks per minute.");
			for (Player p : Bukkit.getOnlinePlayers())
				if (p.hasPermission("garmevik.admin"))
					p.sendMessage(alert);
			plugin.getLogger().info(s.name + " is generating " + perMinute + " new chunks per minute.");
		}
	}
}
