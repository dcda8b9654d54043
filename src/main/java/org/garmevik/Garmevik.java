/*
 * Measures the server tick rate once per second from wall-clock time, averages it over a sliding
 * window, and removes entities in one of two escalating tiers when the average falls below
 * configured thresholds, then passes the tier to the distance manager. A decision is made only
 * when a full window is collected, the cooldown has passed and no warning is counting down; the
 * handle of the delayed warning task doubles as the pending flag. A cleanup empties the samples,
 * so the window must refill before the next decision. The same class serves the optimizer command,
 * tab completion, a chunk inspector and a whitelist saved in the config.
 */
package org.garmevik;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plugin entry point that is also the executor and tab completer for the optimizer command; its
 * state is used by scheduler tasks and command handlers, both on the server thread.
 */
public final class Garmevik extends JavaPlugin implements TabExecutor {

    /** Markers around text that the small-caps conversion skips. */
    private static final char RAW_START = '\uE000';
    private static final char RAW_END = '\uE001';

    /** Small-caps replacements for the letters a to z. */
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡxʏᴢ";

    /** Villagers are always protected; the rest can be managed at runtime with /optimizer whitelist. */
    static final Set<String> ALWAYS_PROTECTED = Set.of("villager", "zombie_villager");

    /**
     * Shared MiniMessage parser behind msg, used for all chat and action bar output.
     */
    private final MiniMessage mm = MiniMessage.miniMessage();
    /**
     * Per-second TPS readings with the oldest at the front; tick trims them to the configured
     * window, and start and execute empty them.
     */
    private final ArrayDeque<Double> samples = new ArrayDeque<>();
    /**
     * Normalized entity type keys protected in addition to ALWAYS_PROTECTED; filled from the
     * "whitelist" config list and written back sorted on every change.
     */
    private final Set<String> whitelist = new HashSet<>();

    private OptimizerGui gui;
    private DistanceManager distance;
    private ChunkTracker tracker;
    /**
     * Repeating sampling task, replaced whenever start runs so only one sampler exists at a time.
     */
    private BukkitTask task;
    /**
     * Set while a warning countdown is scheduled; tick makes no decision while it is set, and
     * forceRun and start cancel it.
     */
    private BukkitTask pendingTask;
    /**
     * nanoTime of the previous sample; the next tick measures its interval from here.
     */
    private long lastSampleNanos;
    /**
     * Wall-clock time of the last cleanup; starting at zero means the first cleanup is never
     * blocked by the cooldown.
     */
    private long lastActionMillis;
    /**
     * Starts at 20 so status and the GUI report a healthy value before any sample exists.
     */
    private double averageTps = 20.0;

    @Override
    public void onEnable() {
        // Writes the bundled config only when none exists yet, so the thresholds and whitelist
        // read below have a file behind them.
        saveDefaultConfig();

        // getCommand returns null when the command is not declared in plugin.yml; the plugin then
        // runs without its command instead of failing to enable.
        PluginCommand cmd = getCommand("optimizer");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }

        // Loaded before the GUI and the sampler start, so the first cleanup already respects
        // configured protections.
        loadWhitelist();

        // GUI, distance manager and chunk tracker each receive this plugin and are registered as
        // event listeners.
        gui = new OptimizerGui(this);
        getServer().getPluginManager().registerEvents(gui, this);

        distance = new DistanceManager(this);
        getServer().getPluginManager().registerEvents(distance, this);

        tracker = new ChunkTracker(this);
        getServer().getPluginManager().registerEvents(tracker, this);

        // Sampling begins last, once every collaborator that tick and execute use exists.
        start();
    }

    @Override
    public void onDisable() {
        // Both tasks are cancelled first so no delayed cleanup can fire while distances are being
        // restored.
        if (task != null) task.cancel();
        if (pendingTask != null) pendingTask.cancel();
        // Never leave the server running at a reduced distance after the plugin unloads.
        if (distance != null) distance.restore();
    }

    /** Starts (or restarts) the sampling task. */
    private void start() {
        // Cancelling the old timer keeps a reload from stacking a second sampler; a pending
        // warning is dropped too, so a warning raised under the old settings never executes.
        if (task != null) task.cancel();
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        // Old samples are discarded, so the full window must refill under the current settings
        // before any action.
        samples.clear();
        // Resetting the reference time makes the first interval run from now, not from before the
        // restart, which would read as one very slow tick.
        lastSampleNanos = System.nanoTime();
        // First run after 20 ticks, then every 20 ticks; at a healthy 20 TPS that is one sample
        // per second, which the TPS formula in tick relies on.
        task = Bukkit.getScheduler().runTaskTimer(this, this::tick, 20L, 20L);
    }

    /** Re-reads the config and whitelist and restarts sampling. */
    void reloadAll() {
        // The config is reloaded before the whitelist, which reads from it, and before start,
        // which resets the sampler.
        reloadConfig();
        loadWhitelist();
        start();
    }

    // --- small caps rendering -------------------------------------------------

    static String raw(String text) {
        // Wraps text in the marker characters so smallCaps copies it unchanged and drops the
        // markers, for text that must keep its original letters.
        return RAW_START + text + RAW_END;
    }

    /** Converts plain letters to Small Caps, leaving tags and raw segments alone. */
    private String smallCaps(String input) {
        // Walks the input once: markers toggle raw mode and are not copied, raw text is copied as
        // is, and outside raw segments every run from '<' to '>' is treated as a MiniMessage tag
        // and copied untouched.
        StringBuilder out = new StringBuilder(input.length());
        boolean inTag = false;
        boolean inRaw = false;
        for (char c : input.toCharArray()) {
            if (c == RAW_START) {
                inRaw = true;
            } else if (c == RAW_END) {
                inRaw = false;
            } else if (inRaw) {
                out.append(c);
            } else {
                // The tag flag is set before the letter check and cleared only after '>' is
                // appended, so the tag name stays intact. Example: "<red>Hi" keeps "<red>" and
                // converts H and i.
                if (c == '<') inTag = true;
                if (!inTag && c >= 'a' && c <= 'z') {
                    // Upper- and lower-case letters map to the same replacement, so case is lost;
                    // digits and punctuation pass through, keeping filled-in numbers readable.
                    out.append(SMALL_CAPS.charAt(c - 'a'));
                } else if (!inTag && c >= 'A' && c <= 'Z') {
                    out.append(SMALL_CAPS.charAt(c - 'A'));
                } else {
                    out.append(c);
                }
                if (c == '>') inTag = false;
            }
        }
        return out.toString();
    }

    Component msg(String miniMessage) {
        // Small caps are applied before parsing; a stray '<' with no closing '>' stops conversion
        // for the rest of the string.
        return mm.deserialize(smallCaps(miniMessage));
    }

    // --- state accessors used by the GUI --------------------------------------

    double getAverageTps() {
        return averageTps;
    }

    boolean isWarningPending() {
        // True while a warning countdown is scheduled and its cleanup has not yet run.
        return pendingTask != null;
    }

    String stateName() {
        // Same thresholds and defaults as tick, so the label matches the decision tick would take.
        // Example with defaults: 18.2 TPS is below 19 but not below 16, giving tier 1.
        double normal = getConfig().getDouble("thresholds.normal", 19.0);
        double critical = getConfig().getDouble("thresholds.critical", 16.0);
        return averageTps >= normal ? "normal (no action)"
                : averageTps >= critical ? "tier 1 (kill monsters)" : "tier 2 (heavy cleanup)";
    }

    // --- core loop ------------------------------------------------------------

    private void tick() {
        // Measure the real tick rate from wall-clock time: on a lagging server
        // ticks take longer, so the sampling task is called less often and
        // elapsed grows - yielding a lower TPS even if the task runs late.
        long now = System.nanoTime();
        // At least one nanosecond so the division below is never by zero.
        long elapsed = Math.max(1L, now - lastSampleNanos);
        lastSampleNanos = now;
        // The timer fires every 20 ticks, so 20 times one second divided by the elapsed time is
        // the tick rate over that interval. Example: 1.25 s elapsed gives 20 × 0.8 = 16 TPS; an
        // interval shorter than a second is capped at 20.
        double tps = Math.min(20.0, 20.0 * (1_000_000_000.0 / elapsed));

        samples.addLast(tps);
        // Window length in samples, one per timer run; zero or a negative setting is raised to
        // one.
        int window = Math.max(1, getConfig().getInt("sample-window-seconds", 10));
        while (samples.size() > window) samples.removeFirst();
        // Averages the trimmed deque; with the default window of 10, nine readings of 20 and one
        // of 10 average to exactly 19.0, which still counts as normal.
        double sum = 0;
        for (double s : samples) sum += s;
        averageTps = sum / samples.size();

        // Wait until a full window has been collected before ever acting.
        if (samples.size() < window) return;
        // While a warning counts down, neither recovery nor a new decision happens, so the
        // announced tier is the one that runs.
        if (pendingTask != null) return; // a warning/cleanup is already scheduled

        FileConfiguration cfg = getConfig();
        double normal = cfg.getDouble("thresholds.normal", 19.0);
        double critical = cfg.getDouble("thresholds.critical", 16.0);

        // TPS back at normal: bring the distance back up.
        if (averageTps >= normal) {
            // Recovery runs on every full-window sample at normal TPS and skips the cooldown
            // check, so distances can recover while cleanup is still on cooldown.
            distance.recoveryTick(true);
            return;
        }
        // Reported on every below-normal sample, even when the cooldown then blocks a new cleanup.
        distance.recoveryTick(false);

        // Example: the default 30 s becomes 30000 ms; a cleanup 12 s ago leaves 18 s before
        // another can start.
        long cooldownMs = cfg.getLong("cooldown-seconds", 30) * 1000L;
        if (System.currentTimeMillis() - lastActionMillis < cooldownMs) return;

        // Captured once here and reused by the delayed task, so the tier named in the warning is
        // the one executed even if TPS changes during the countdown.
        boolean tier2 = averageTps < critical;
        // Notification/warning can be disabled - then act immediately without delay.
        int warnSeconds = cfg.getBoolean("notification.enabled", true)
                ? Math.max(0, cfg.getInt("notification.warning-seconds", 5)) : 0;
        // A disabled notification or a warning time of zero or less runs the tier directly within
        // this tick.
        if (warnSeconds <= 0) {
            execute(tier2);
            return;
        }

        // The warning has no counts yet, so monsters, items and animals are passed as 0 and only
        // the countdown seconds are filled in.
        notifyPlayers(cfg.getString(tier2 ? "notification.warning-tier2" : "notification.warning-tier1", ""),
                0, 0, 0, warnSeconds);
        // Delay in ticks: the default 5 s becomes 100 ticks.
        pendingTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            // Cleared before execute so the sampler can decide again once this cleanup has run.
            pendingTask = null;
            execute(tier2);
        }, warnSeconds * 20L);
    }

    /** Runs the tier immediately, cancelling a pending warning. */
    void forceRun(boolean tier2) {
        // A pending warning is cancelled first so the same cleanup does not run again when its
        // countdown ends.
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
        // Bypasses the window, cooldown and threshold checks of tick; execute still stamps the
        // action time and clears the samples.
        execute(tier2);
    }

    private void execute(boolean tier2) {
        // Entities are removed before the distance change is applied and before the action time is
        // stamped.
        int[] removed = runTier(tier2);
        distance.apply(tier2 ? 2 : 1);
        // Stamped for both automatic and forced runs, so the cooldown in tick counts from the
        // latest cleanup of either kind.
        lastActionMillis = System.currentTimeMillis();
        // Start fresh so the next decision uses only samples taken after the cleanup.
        samples.clear();

        FileConfiguration cfg = getConfig();
        // Results are broadcast only when notifications are enabled, but the log line below is
        // written every time.
        if (cfg.getBoolean("notification.enabled", true)) {
            notifyPlayers(cfg.getString(tier2 ? "notification.result-tier2" : "notification.result-tier1", ""),
                    removed[0], removed[1], removed[2], 0);
        }
        // The log line joins the counts, the average that triggered the run and the chunk
        // tracker's summary.
        getLogger().info("Tier " + (tier2 ? 2 : 1) + " at " + String.format("%.1f", averageTps)
                + " TPS: monsters=" + removed[0] + ", items=" + removed[1] + ", animals=" + removed[2]
                + tracker.topSummary());
    }

    /** @return counts of removed { monsters, items, animals } */
    private int[] runTier(boolean tier2) {
        FileConfiguration cfg = getConfig();
        // Only kill-monsters is read per tier; item clearing and animal culling are always off in
        // tier 1, whatever the config says.
        String base = tier2 ? "tier2" : "tier1";
        boolean killMonsters = cfg.getBoolean(base + ".kill-monsters", true);
        boolean clearItems = tier2 && cfg.getBoolean("tier2.clear-items", true);
        boolean cullAnimals = tier2 && cfg.getBoolean("tier2.cull-animals", true);
        // Seconds to ticks: with the default 30 s an item must have lived at least 600 ticks.
        int itemMinAgeTicks = cfg.getInt("tier2.item-min-age-seconds", 30) * 20;
        // Animal cap per chunk, never below one.
        int maxAnimals = Math.max(1, cfg.getInt("tier2.max-animals-per-chunk", 20));

        int monsters = 0, items = 0, animals = 0;

        // Each target world is scanned in turn, and the counters add up across all of them.
        for (World world : targetWorlds()) {
            // Monsters: whitelisted, named, leashed and player-ridden ones survive.
            if (killMonsters) {
                // Every Mob is fetched; isRemovableMonster narrows this to non-boss enemies
                // without a protection.
                for (Entity e : world.getEntitiesByClass(Mob.class)) {
                    if (isRemovableMonster(e)) {
                        e.remove();
                        monsters++;
                    }
                }
            }

            // Items: hauptsaechlich Drops - nur aeltere Items ab Mindestalter entfernen.
            if (clearItems) {
                for (Item item : world.getEntitiesByClass(Item.class)) {
                    // Items younger than the minimum age stay in the world.
                    if (item.getTicksLived() >= itemMinAgeTicks) {
                        item.remove();
                        items++;
                    }
                }
            }

            // Tiere nur kuerzen wo es zu viele sind: max. N Tiere pro Chunk.
            if (cullAnimals) {
                // Only loaded chunks are checked, and each chunk is judged on its own count.
                for (Chunk chunk : world.getLoadedChunks()) {
                    List<Animals> removable = new ArrayList<>();
                    int total = 0;
                    for (Entity e : chunk.getEntities()) {
                        if (e instanceof Animals a) {
                            // Every animal counts toward the total, protected or not, but only
                            // unprotected ones may be removed.
                            total++;
                            if (isRemovableAnimal(a)) removable.add(a);
                        }
                    }
                    // Example: 25 animals with a cap of 20 gives an excess of 5; if only 3 are
                    // removable, those 3 go and 22 remain. A chunk at or under the cap loses
                    // nothing.
                    int excess = total - maxAnimals;
                    // Removes the first removable animals in the order the chunk returned them,
                    // with no preference by age or type.
                    for (int i = 0; i < removable.size() && excess > 0; i++, excess--) {
                        removable.get(i).remove();
                        animals++;
                    }
                }
            }
        }
        // Order matches the log and the placeholders: monsters, items, animals.
        return new int[]{monsters, items, animals};
    }

    private void notifyPlayers(String template, int monsters, int items, int animals, int seconds) {
        // A missing or blank template silences that notification entirely, including action bar
        // and sound.
        if (template == null || template.isBlank()) return;
        FileConfiguration cfg = getConfig();
        // Placeholders are replaced with plain text before MiniMessage parsing, so they never
        // reach the parser as tags; any other tag in the template is parsed normally.
        String filled = template
                .replace("<tps>", String.format("%.1f", averageTps))
                .replace("<monsters>", String.valueOf(monsters))
                .replace("<items>", String.valueOf(items))
                .replace("<animals>", String.valueOf(animals))
                .replace("<seconds>", String.valueOf(seconds));
        // One component is built and reused for chat and for each player's action bar.
        Component component = msg(filled);

        // Chat broadcast reaches everyone; action bar and sound are sent per player.
        Bukkit.broadcast(component);

        // Both switches are read once, before the player loop.
        boolean actionbar = cfg.getBoolean("notification.actionbar", true);
        boolean sound = cfg.getBoolean("notification.sound", true);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (actionbar) {
                p.sendActionBar(component);
            }
            if (sound) {
                // Played at each player's own location so every player hears it wherever they are.
                p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1f);
            }
        }
    }

    /** Welten die der Optimizer bearbeitet; leere 'worlds'-Liste = alle Welten. */
    private List<World> targetWorlds() {
        // Configured names are looked up in order; names matching no loaded world are skipped
        // silently.
        List<String> names = getConfig().getStringList("worlds");
        // An empty list means every loaded world.
        if (names.isEmpty()) return Bukkit.getWorlds();
        List<World> out = new ArrayList<>();
        for (String n : names) {
            World w = Bukkit.getWorld(n);
            if (w != null) out.add(w);
        }
        return out;
    }

    boolean isTargetWorld(World world) {
        // Rebuilds the world list on each call, so it follows the currently loaded config.
        return targetWorlds().contains(world);
    }

    DistanceManager distance() {
        return distance;
    }

    ChunkTracker tracker() {
        return tracker;
    }

    private boolean isRemovableMonster(Entity e) {
        // Only hostile types qualify and bosses are always kept, before any per-entity protection
        // is checked.
        if (!(e instanceof Enemy) || e instanceof Boss) return false;
        // Whitelisted types are protected.
        if (isWhitelisted(e)) return false;
        // Player-made: name tag or lead.
        if (e.customName() != null) return false;
        // The pattern match restricts the leash check to mobs, since the parameter is any entity.
        if (e instanceof Mob m && m.isLeashed()) return false;
        // Vom Spieler geritten.
        for (Entity passenger : e.getPassengers()) {
            if (passenger instanceof Player) return false;
        }
        return true;
    }

    private boolean isRemovableAnimal(Animals a) {
        // Whitelisted types are protected.
        if (isWhitelisted(a)) return false;
        // Named, leashed and tamed animals are kept, in addition to whitelisted types.
        if (a.customName() != null) return false;
        if (a.isLeashed()) return false;
        if (a instanceof Tameable t && t.isTamed()) return false;
        return true;
    }

    /** Normalisiert z.B. "Minecraft:Villager" zu "villager". */
    static String normalize(String s) {
        // Example: " Iron Golem " becomes "iron_golem". Only the minecraft namespace is stripped;
        // other namespaces stay in the key.
        return s.trim().toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_');
    }

    private void loadWhitelist() {
        // Cleared first so entries deleted from the file disappear on reload; each entry is
        // normalized so its spelling in the config does not matter.
        whitelist.clear();
        for (String s : getConfig().getStringList("whitelist")) whitelist.add(normalize(s));
    }

    private void saveWhitelist() {
        // A sorted copy keeps the saved list stable and readable despite the hash set's order.
        List<String> list = new ArrayList<>(whitelist);
        Collections.sort(list);
        getConfig().set("whitelist", list);
        // Writes the whole in-memory config, so other values changed in memory are saved too.
        saveConfig();
    }

    private boolean isWhitelisted(Entity e) {
        // Compared by the key without namespace, which is the form normalize stores.
        String key = e.getType().getKey().getKey();
        return ALWAYS_PROTECTED.contains(key) || whitelist.contains(key);
    }

    boolean isBuiltIn(String key) {
        return ALWAYS_PROTECTED.contains(key);
    }

    boolean isProtectedKey(String key) {
        return ALWAYS_PROTECTED.contains(key) || whitelist.contains(key);
    }

    boolean addWhitelist(String key) {
        // Built-in keys are never added, so the saved list holds only extra entries; false also
        // covers a key already present.
        if (ALWAYS_PROTECTED.contains(key) || !whitelist.add(key)) return false;
        saveWhitelist();
        return true;
    }

    boolean removeWhitelist(String key) {
        // Built-in keys cannot be removed; false also covers a key that was not on the list.
        if (ALWAYS_PROTECTED.contains(key) || !whitelist.remove(key)) return false;
        saveWhitelist();
        return true;
    }

    private boolean isValidEntityType(String key) {
        try {
            // Checked against the entity registry in the minecraft namespace; a key with
            // characters a namespaced key rejects throws and is reported as unknown instead of
            // failing the command.
            return Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(key)) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Set<String> allEntityKeys() {
        // A tree set gives sorted, duplicate-free tab-completion suggestions.
        Set<String> keys = new TreeSet<>();
        for (EntityType t : Registry.ENTITY_TYPE) {
            try {
                keys.add(t.getKey().getKey());
            } catch (IllegalArgumentException ignored) {
                // Typen ohne Schluessel sind nicht ueber Namen adressierbar.
            }
        }
        return keys;
    }

    private boolean whitelistCommand(CommandSender sender, String[] args) {
        // With no sub-action given, the command lists the protections.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "list";
        switch (action) {
            case "list" -> {
                sender.sendMessage(msg("<gray>--- <white>protected entities<gray> ---"));
                // Both sets are copied into tree sets for alphabetical output.
                sender.sendMessage(msg("<gray>built-in: <white>"
                        + String.join(", ", new TreeSet<>(ALWAYS_PROTECTED))));
                sender.sendMessage(msg("<gray>added: <white>"
                        + (whitelist.isEmpty() ? "none" : String.join(", ", new TreeSet<>(whitelist)))));
            }
            case "add", "remove" -> {
                if (args.length < 3) {
                    sender.sendMessage(msg("<red>usage: /optimizer whitelist " + action + " <entity>"));
                    return true;
                }
                // Input is normalized like config entries, so "Iron Golem" and
                // "minecraft:iron_golem" name the same key.
                String key = normalize(args[2]);
                if (!isValidEntityType(key)) {
                    sender.sendMessage(msg("<red>[Optimizer] unknown entity type: " + key));
                    return true;
                }
                if (action.equals("add")) {
                    // The built-in check comes first, so a false result from addWhitelist below
                    // can only mean the key was already present.
                    if (isBuiltIn(key)) {
                        sender.sendMessage(msg("<yellow>[Optimizer] " + key + " is already protected (built-in)."));
                    } else if (addWhitelist(key)) {
                        sender.sendMessage(msg("<green>[Optimizer] " + key + " will no longer be removed."));
                    } else {
                        sender.sendMessage(msg("<yellow>[Optimizer] " + key + " is already whitelisted."));
                    }
                } else {
                    if (isBuiltIn(key)) {
                        sender.sendMessage(msg("<red>[Optimizer] " + key
                                + " is built-in protected and cannot be removed."));
                    } else if (removeWhitelist(key)) {
                        sender.sendMessage(msg("<green>[Optimizer] " + key + " removed from the whitelist."));
                    } else {
                        sender.sendMessage(msg("<yellow>[Optimizer] " + key + " is not on the whitelist."));
                    }
                }
            }
            default -> sender.sendMessage(msg("<red>usage: /optimizer whitelist <add|remove|list> [entity]"));
        }
        // Always true, so Bukkit never adds its own usage line after these messages.
        return true;
    }

    // --- inspector ------------------------------------------------------------

    private static String typeName(Entity e) {
        // Underscores become spaces for display, e.g. "zombie_villager" shows as "zombie
        // villager".
        return e.getType().getKey().getKey().replace('_', ' ');
    }

    /**
     * cx and cz are chunk coordinates; x, y and z are the block the inspector points to: the chunk
     * centre, one above its highest block.
     */
    record ChunkInfo(World world, int cx, int cz, int total, int hostile,
                     String topType, int topCount, int x, int y, int z) {}

    /** Scans the loaded chunks of a world and returns the busiest ones. */
    List<ChunkInfo> busiestChunks(World world, int limit) {
        List<ChunkInfo> rows = new ArrayList<>();
        for (Chunk chunk : world.getLoadedChunks()) {
            Map<String, Integer> counts = new HashMap<>();
            int total = 0;
            int hostile = 0;
            for (Entity e : chunk.getEntities()) {
                // Players are skipped and counted neither in the total nor among the types.
                if (e instanceof Player) continue;
                total++;
                counts.merge(typeName(e), 1, Integer::sum);
                if (e instanceof Enemy) hostile++;
            }
            // Empty chunks are skipped, which also keeps Collections.max below from failing on an
            // empty map.
            if (total == 0) continue;
            // On a tie, any one of the tied types may be reported.
            Map.Entry<String, Integer> top = Collections.max(counts.entrySet(), Map.Entry.comparingByValue());
            // Chunk centre: chunk 3 gives block 56, chunk -1 gives block -8.
            int x = chunk.getX() * 16 + 8, z = chunk.getZ() * 16 + 8;
            // One above the highest block gives a standing position on the surface.
            int y = world.getHighestBlockYAt(x, z) + 1;
            rows.add(new ChunkInfo(world, chunk.getX(), chunk.getZ(), total, hostile,
                    top.getKey(), top.getValue(), x, y, z));
        }
        // Busiest first by total entity count, players excluded.
        rows.sort(Comparator.comparingInt(ChunkInfo::total).reversed());
        // The sublist is copied so the result does not depend on the full list.
        return rows.size() > limit ? new ArrayList<>(rows.subList(0, limit)) : rows;
    }

    /**
     * Adding 0.5 to x and z lands the player in the middle of the block.
     */
    void teleportTo(Player p, ChunkInfo c) {
        // teleportAsync loads the destination without blocking the server thread.
        p.teleportAsync(new Location(c.world(), c.x() + 0.5, c.y(), c.z() + 0.5));
    }

    private void inspectHere(Player p) {
        // Counts only the chunk the player stands in, with the same tally as busiestChunks, but
        // lists every type.
        Chunk chunk = p.getLocation().getChunk();
        World world = p.getWorld();
        Map<String, Integer> counts = new HashMap<>();
        int total = 0, hostile = 0;
        for (Entity e : chunk.getEntities()) {
            if (e instanceof Player) continue;
            total++;
            counts.merge(typeName(e), 1, Integer::sum);
            if (e instanceof Enemy) hostile++;
        }
        int x = chunk.getX() * 16 + 8, z = chunk.getZ() * 16 + 8;
        int y = world.getHighestBlockYAt(x, z) + 1;
        p.sendMessage(msg("<gray>--- <white>chunk " + chunk.getX() + ", " + chunk.getZ() + "<gray> ---"));
        p.sendMessage(msg("<gray>coords: <white>" + x + " " + y + " " + z));
        p.sendMessage(msg("<gray>total: <white>" + total + "<gray> | hostile: <white>" + hostile));
        // Types are listed by count, most frequent first.
        counts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(en -> p.sendMessage(msg("<dark_gray>\u2022 <white>" + en.getKey()
                        + " <gray>x<white>" + en.getValue())));
    }

    private void inspectTop(Player p, int limit) {
        World world = p.getWorld();
        // Only the player's current world is scanned.
        List<ChunkInfo> rows = busiestChunks(world, limit);
        p.sendMessage(msg("<gray>--- <white>busiest chunks in " + world.getName() + "<gray> ---"));
        int n = 0;
        for (ChunkInfo r : rows) {
            n++;
            // Each row is a clickable line that runs the tp command with the row's coordinates, in
            // the clicking player's current world.
            p.sendMessage(msg("<click:run_command:'/tp @s " + r.x() + " " + r.y() + " " + r.z()
                    + "'><hover:show_text:'click to teleport'><dark_gray>#" + n + " <white>"
                    + r.x() + " " + r.y() + " " + r.z() + " <gray>(chunk " + r.cx() + ", " + r.cz()
                    + ") - <white>" + r.total() + " <gray>entities, most: <white>" + r.topType()
                    + " <gray>x<white>" + r.topCount() + "</hover></click>"));
        }
        // Shown only when no loaded chunk holds a non-player entity.
        if (rows.isEmpty()) p.sendMessage(msg("<gray>no entities in loaded chunks."));
    }

    private void sendStatus(CommandSender sender) {
        // A distance level above zero adds the reduced-tier segment; level zero adds nothing.
        sender.sendMessage(msg("<gray>[Optimizer] avg tps: <white>" + String.format("%.1f", averageTps)
                + "<gray> | state: <white>" + stateName()
                + (distance.level() > 0 ? "<gray> | distance: <yellow>reduced (tier " + distance.level() + ")" : "")));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments players get the menu and the console gets the status line.
        if (args.length == 0) {
            if (sender instanceof Player p) {
                gui.openMain(p);
            } else {
                sendStatus(sender);
            }
            return true;
        }
        // Sub-commands match case-insensitively.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> {
                sendStatus(sender);
                return true;
            }
            case "gui", "menu" -> {
                if (sender instanceof Player p) gui.openMain(p);
                else sender.sendMessage(msg("<red>[Optimizer] the menu can only be opened in-game."));
                return true;
            }
            case "reload" -> {
                reloadAll();
                sender.sendMessage(msg("<green>[Optimizer] config reloaded."));
                return true;
            }
            case "inspect" -> {
                if (!(sender instanceof Player p)) {
                    sender.sendMessage(msg("<red>[Optimizer] inspect can only be used in-game."));
                } else if (args.length >= 2 && args[1].equalsIgnoreCase("top")) {
                    int limit = 10;
                    if (args.length >= 3) {
                        try {
                            // Clamped to 1..50: "100" shows 50, "0" shows 1, and text that is not
                            // a number keeps the default 10.
                            limit = Math.max(1, Math.min(50, Integer.parseInt(args[2])));
                        } catch (NumberFormatException ignored) {}
                    }
                    inspectTop(p, limit);
                } else {
                    inspectHere(p);
                }
                return true;
            }
            case "chunks" -> {
                if (args.length >= 2 && args[1].equalsIgnoreCase("reset")) {
                    tracker.reset();
                    sender.sendMessage(msg("<green>[Optimizer] chunk generation stats reset."));
                } else {
                    tracker.sendReport(sender);
                }
                return true;
            }
            case "distance" -> {
                if (args.length >= 2 && args[1].equalsIgnoreCase("restore")) {
                    distance.restore();
                    // Distances are restored before the restore is announced.
                    distance.announceRestored();
                    sender.sendMessage(msg("<green>[Optimizer] view and simulation distances restored."));
                } else {
                    sender.sendMessage(msg("<gray>[Optimizer] distance: <white>"
                            + (distance.level() == 0 ? "normal" : "reduced (tier " + distance.level() + ")")));
                }
                return true;
            }
            case "whitelist" -> {
                return whitelistCommand(sender, args);
            }
            default -> {
                // Returning false makes Bukkit reply with the command's usage text from
                // plugin.yml.
                return false;
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Fixed suggestion lists are returned whole; only the whitelist entity argument is
        // filtered by what has been typed.
        if (args.length == 1) return List.of("status", "gui", "inspect", "chunks", "distance", "whitelist", "reload");
        if (args.length == 2 && args[0].equalsIgnoreCase("inspect")) return List.of("top");
        if (args.length == 2 && args[0].equalsIgnoreCase("chunks")) return List.of("reset");
        if (args.length == 2 && args[0].equalsIgnoreCase("distance")) return List.of("restore");
        if (args.length == 2 && args[0].equalsIgnoreCase("whitelist")) return List.of("add", "remove", "list");
        if (args.length == 3 && args[0].equalsIgnoreCase("whitelist")) {
            // Lowercased to match the lower-case keys.
            String prefix = args[2].toLowerCase(Locale.ROOT);
            // remove: only entries that are on the list; add: every valid entity type.
            Set<String> pool = args[1].equalsIgnoreCase("remove") ? new TreeSet<>(whitelist) : allEntityKeys();
            List<String> out = new ArrayList<>();
            // Keys not starting with the typed text are dropped; an empty prefix keeps them all.
            for (String k : pool) if (k.startsWith(prefix)) out.add(k);
            return out;
        }
        // Every other argument position gets no suggestions.
        return List.of();
    }
}
