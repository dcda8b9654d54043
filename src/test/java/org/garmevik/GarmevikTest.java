/*
 * Checks the plug-in end to end, one separate Java process per test: start() prepares the folder
 * and launches the process, and finish() feeds it console lines and returns all of its output.
 * has() and count() search that text, with caps() giving the small-capital form of plugin
 * messages. Some tests read config.yml back to check what was saved.
 */
package org.garmevik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test runs the stand-in server (stubs/) with the built plug-in in a fresh folder, feeds it console lines and reads what it prints.
class GarmevikTest
{
	@TempDir
	Path dir;

	// Starts the server; settings are pairs of a config path and a value, set on the build's config.yml.
	private Process start(Object... settings) throws Exception
	{
		File config = dir.resolve("plugins/Garmevik/config.yml").toFile();
		// With no settings no config is written, so the plug-in creates its default on enable,
		// which the first test compares byte for byte.
		if (settings.length > 0)
		{
			config.getParentFile().mkdirs();
			FileConfiguration cfg = new FileConfiguration();
			// The base is config.yml from the build output, so the project must be compiled first.
			cfg.load(new File("target/classes/config.yml"));
			// Settings are read in pairs, key then value; an odd count throws
			// ArrayIndexOutOfBoundsException on the last key.
			for (int i = 0; i < settings.length; i += 2)
				cfg.set((String) settings[i], settings[i + 1]);
			cfg.save(config);
		}
		// Runs the jar with the test's own Java, the build's classes folder as its argument and
		// the temporary folder as its working directory; stderr joins the output.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
				new File("stubs/target/paper-stand-in.jar").getAbsolutePath(),
				new File("target/classes").getAbsolutePath())
				.directory(dir.toFile()).redirectErrorStream(true).start();
	}

	// Feeds the script; the end of input stops the server. Returns all that it printed.
	private static String finish(Process server, String... script) throws Exception
	{
		try (Writer in = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8))
		{
			in.write(String.join("\n", script) + "\n");
		}
		// readAllBytes blocks until the process closes its output, so waitFor only checks that it
		// then exits within 60 seconds.
		String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(server.waitFor(60, TimeUnit.SECONDS));
		return out;
	}

	// Text as msg() renders it: letters in small capitals.
	private static String caps(String text)
	{
		StringBuilder out = new StringBuilder();
		// Only a to z are mapped, by index c - 'a' into the 26-letter table; everything else stays
		// as it is.
		for (char c : text.toCharArray())
			out.append(c >= 'a' && c <= 'z' ? "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ".charAt(c - 'a') : c);
		return out.toString();
	}

	private static void has(String out, String... parts)
	{
		for (String part : parts)
			assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
	}

	private static int count(String out, String part)
	{
		// Limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces: "a,b," split on
		// "," gives 3, a count of 2; quote makes part literal.
		return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void enableWritesConfigAndAnswersTheConsole() throws Exception
	{
		String out = finish(start(), "optimizer");
		assertEquals(-1, Files.mismatch(dir.resolve("plugins/Garmevik/config.yml"), Path.of("target/classes/config.yml")));
		has(out, "[Garmevik] Enabling Garmevik", caps("avg tps: ") + "20.0" + caps(" | state: normal (no action)"),
				"[Garmevik] Disabling Garmevik");
	}

	@Test
	void lagWarnsThenRunsTier2() throws Exception
	{
		// A 2 s sample window and a 1 s warning let both the warning and the tier 2 run happen
		// within the 9 s waited.
		String out = finish(start("sample-window-seconds", 2, "notification.warning-seconds", 1),
				"join Alice 0 0 op", "summon world zombie 3 3 2", "lag 100", "wait 9");
		int warning = out.indexOf("[broadcast] [" + caps("optimizer] heavy server lag ("));
		assertTrue(warning >= 0 && out.indexOf("[Garmevik] Tier 2 at ") > warning, out);
		// (?s) lets .* span lines; the reported tps must lie between 9.0 and 11.9, and the warning
		// must name 1 second.
		assertTrue(out.matches("(?s).*\\((9|10|11)\\.\\d " + caps("tps") + "\\).* 1 " + caps("seconds") + ".*"), out);
		has(out, "[actionbar Alice]", "[sound Alice] BLOCK_NOTE_BLOCK_PLING", "monsters=2, items=0, animals=0");
	}

	@Test
	void silentTier1KeepsToItsWorldsAndCooldown() throws Exception
	{
		// With critical at 5.0 the lag runs tier 1; worlds limits it to world, so the nether
		// zombies stay, and the 60 s cooldown allows one run in the 12 s waited.
		String out = finish(start("sample-window-seconds", 2, "thresholds.critical", 5.0, "notification.enabled", false,
				"worlds", List.of("world"), "cooldown-seconds", 60),
				"join Alice 0 0", "summon world zombie 3 3 2", "summon world_nether zombie 3 3 3", "lag 100", "wait 12");
		assertEquals(1, count(out, "[Garmevik] Tier 1 at "), out);
		has(out, "monsters=2, items=0, animals=0");
		assertFalse(out.contains("[actionbar"), out);
	}

	@Test
	void tiersRemoveOnlyWhatTheyMay() throws Exception
	{
		// Items need 2 s of age and chunks may keep 2 animals; wait 3 ages the first three items
		// past that, while the two summoned afterwards stay young.
		String out = finish(start("tier2.item-min-age-seconds", 2, "tier2.max-animals-per-chunk", 2),
				"join Alice 100 100 op", "summon world item 0 0 3", "optimizer whitelist add creeper",
				"summon world zombie 0 0 1", "summon world creeper 0 0 1", "summon world villager 0 0 1",
				"summon world zombie_villager 0 0 1", "summon world skeleton 0 0 1 named",
				"summon world skeleton 0 0 1 leashed", "summon world zombie 0 0 1 ridden", "summon world wither 0 0 1",
				"summon world cow 0 0 3", "summon world wolf 0 0 2 tamed", "summon world pig 0 0 1 leashed",
				"summon world sheep 40 40 4", "as Alice optimizer", "click Alice 10",
				"wait 3", "summon world item 0 0 2", "summon world zombie 0 0 1", "click Alice 11");
		// Tier 1 takes the one plain zombie; tier 2 the new one, the three old items, the three cows over the cap of
		// 2 in chunk 0, 0 (its tamed and leashed animals stay) and two of the four sheep.
		has(out, "TPS: monsters=1, items=0, animals=0", "TPS: monsters=1, items=3, animals=5");
	}

	@Test
	void distanceLowersAndRestores() throws Exception
	{
		// A 1 s window and a 2 s restore delay make the 4 s wait long enough for the automatic
		// restore between the two rounds of clicks.
		String out = finish(start("sample-window-seconds", 1, "dynamic-distance.restore-after-seconds", 2),
				"join Alice 0 0 op", "as Alice optimizer", "click Alice 10", "join Bob 0 0", "optimizer distance",
				"click Alice 11", "wait 4", "click Alice 10", "optimizer distance restore", "click Alice 11");
		// Tier 1 sets view 8 and simulation 6, tier 2 sets view 5 and simulation 4, and normal is
		// 10 and 10; Bob joins while tier 1 holds and gets view 8 at once.
		has(out, "[distance Alice] view 8, simulation 6", "Bob joined the game\n[distance Bob] view 8",
				"[distance Alice] view 5, simulation 4", caps("distance: reduced (tier 1)"),
				caps("view distance lowered to ") + "5" + caps(" and simulation distance to ") + "4",
				caps("view and simulation distances restored."));
		// Restored after two healthy seconds, by the command, and at stop.
		assertEquals(3, count(out, "[distance Alice] view 10, simulation 10"), out);
	}

	@Test
	void newChunksCountForTheNearestPlayer() throws Exception
	{
		// The alert threshold of 50 per minute lies between Alice's 60 new chunks and Bob's 1.
		String out = finish(start("chunk-tracker.alert-per-minute", 50),
				"join Alice 0 0 op", "join Bob 1600 0", "gen world -20 0 60", "gen world 148 0 2", "gen world_nether 0 0 1",
				"optimizer chunks", "wait 12", "quit Alice", "optimizer chunks", "optimizer chunks reset", "optimizer chunks");
		// Chunk 148 lies 48 chunks from Bob and counts for him; 149 and the nether's count for no one.
		has(out, "#1 Alice - 60" + caps(" new chunks/min, ") + "60", "#2 Bob - 1", caps("not near any player: ") + "2",
				"[to Alice] [" + caps("optimizer] ") + "Alice" + caps(" is generating ") + "60",
				"[Garmevik] Alice is generating 60 new chunks per minute.",
				caps("no chunks generated since the last reset."));
		assertFalse(out.contains("[to Bob]"), out);
		assertFalse(out.substring(out.indexOf("Alice left the game")).contains("Alice - "), out);
	}

	@Test
	void statusShowsStateAndDistanceTier() throws Exception
	{
		// Clicking slot 11 runs tier 2, which the status line then shows as distance tier 2; Bob
		// has no op and is refused.
		String out = finish(start(), "join Alice 0 0 op", "join Bob 0 0", "as Alice optimizer", "click Alice 11",
				"optimizer status", "as Bob optimizer status");
		has(out, caps(" | state: normal (no action) | distance: reduced (tier 2)"),
				"[to Bob] I'm sorry, but you do not have permission to perform this command.");
	}

	@Test
	void inspectCountsTheChunks() throws Exception
	{
		// Run from the console, inspect is refused; Alice's runs count chunk 0, 0, with three
		// zombies and a cow, as 4 entities, 3 of them hostile.
		String out = finish(start(), "optimizer inspect", "join Alice 0 0 op", "summon world zombie 3 3 3",
				"summon world cow 3 3 1", "summon world pig 40 40 1", "as Alice optimizer inspect",
				"as Alice optimizer inspect top x", "as Alice optimizer inspect top 1");
		has(out, caps("inspect can only be used in-game."), caps("total: ") + "4" + caps(" | hostile: ") + "3",
				"• " + caps("zombie x") + "3",
				"#1 8 65 8 (" + caps("chunk ") + "0, 0) - 4" + caps(" entities, most: zombie x") + "3");
		// top x lists both chunks, top 1 only the busiest.
		assertEquals(1, count(out, "#2 40 65 40"), out);
		// The plain inspect prints no ranked line, so #1 appears only for top x and top 1.
		assertEquals(2, count(out, "#1 8 65 8"), out);
	}

	@Test
	void whitelistAnswersAndSaves() throws Exception
	{
		// Minecraft:Creeper and creeper name one type, so creeper is saved once; villager and
		// zombie_villager are built in and are never saved.
		String out = finish(start(), "optimizer whitelist add dragon", "optimizer whitelist add cree#per",
				"optimizer whitelist add villager",
				"optimizer whitelist add Minecraft:Creeper", "optimizer whitelist add creeper",
				"optimizer whitelist remove zombie_villager", "optimizer whitelist remove pig", "optimizer whitelist list");
		has(out, caps("unknown entity type: dragon"), caps("unknown entity type: cree#per"),
				caps("villager is already protected (built-in)."),
				caps("creeper will no longer be removed."), caps("creeper is already whitelisted."),
				caps("zombie_villager is built-in protected and cannot be removed."), caps("pig is not on the whitelist."),
				caps("added: creeper"));
		FileConfiguration saved = new FileConfiguration();
		saved.load(dir.resolve("plugins/Garmevik/config.yml").toFile());
		assertEquals(List.of("creeper"), saved.getStringList("whitelist"));
	}

	@Test
	void reloadRereadsConfig() throws Exception
	{
		Process server = start();
		File config = dir.resolve("plugins/Garmevik/config.yml").toFile();
		// Waits for the default config, plus 500 ms for the write to finish, then edits the file
		// under the running server.
		while (!config.exists())
			Thread.sleep(50);
		Thread.sleep(500);
		FileConfiguration cfg = new FileConfiguration();
		cfg.load(config);
		cfg.set("whitelist", List.of("wolf"));
		cfg.save(config);
		String out = finish(server, "optimizer whitelist list", "optimizer reload", "optimizer whitelist list");
		// The first list must still show none, so the edit takes effect only through reload.
		assertTrue(out.indexOf(caps("added: none")) < out.indexOf(caps("config reloaded."))
				&& out.indexOf(caps("config reloaded.")) < out.indexOf(caps("added: wolf")), out);
	}

	@Test
	void tabCompletesAndUnknownGetsUsage() throws Exception
	{
		// After whitelist add, completion filters by prefix (zo gives zombie and zombie_villager);
		// after remove it offers only listed types, here cow; foo gets the usage.
		String out = finish(start(), "tab optimizer ", "tab optimizer whitelist add zo", "optimizer whitelist add cow",
				"tab optimizer whitelist remove ", "optimizer foo");
		has(out, "status, gui, inspect, chunks, distance, whitelist, reload", "zombie, zombie_villager\n", "\ncow\n",
				"/optimizer [status|gui|inspect");
	}

	@Test
	void messagesKeepNamesAndRenderTags() throws Exception
	{
		String out = finish(start(), "join Alice 0 0 op", "gen world 0 0 1", "optimizer chunks");
		has(out, "--- " + caps("chunk generation") + " ---", "#1 Alice - 1" + caps(" new chunks/min"));
		// No tag may remain unrendered, and the player name stays as typed rather than in small
		// capitals.
		assertFalse(out.contains("<"), out);
	}

	@Test
	void menuRunsItsActionsThroughClicks() throws Exception
	{
		// Tier 2 from slot 11 removes both zombies, so only the villager's chunk is listed and
		// slot 0 teleports there; the sorted whitelist puts villager in slot 0 and zombie in slot
		// 1.
		String out = finish(start(), "join Alice 0 0 op", "summon world zombie 3 3 2", "summon world villager 40 40",
				"as Alice optimizer", "click Alice 4", "click Alice 11", "click Alice 12", "click Alice 0",
				"summon world zombie 3 3 1",
				"as Alice optimizer", "click Alice 15", "click Alice 1", "click Alice 0");
		has(out, "[menu Alice] " + caps("optimizer"), "TPS: monsters=2", "[menu Alice] " + caps("busiest chunks"),
				"[teleport Alice] world 40.5 65.0 40.5", "1: " + caps("zombie | protected"),
				caps("villager is built-in protected and cannot be changed."));
		// The status item stays after its click: four main menus are shown, each with it.
		assertEquals(4, count(out, "\n4: " + caps("status")), out);
		FileConfiguration saved = new FileConfiguration();
		saved.load(dir.resolve("plugins/Garmevik/config.yml").toFile());
		assertEquals(List.of("zombie"), saved.getStringList("whitelist"));
	}
}
