// Stand-in for the game server: loads the plug-in jar (or classes folder) named on the command line, keeps two flat
// worlds, world and world_nether, ticks every 50 ms and reads console lines; the README lists them.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final long TICK_MILLIS = 50;

    private record Handler(Listener listener, Method method, EventPriority priority) {
    }

    private static final class Task implements BukkitTask {
        final Runnable run;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable run, long due, long period) {
            this.run = run;
            this.due = due;
            this.period = period;
        }

        public void cancel() { cancelled = true; }
    }

    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public String getName() { return "CONSOLE"; }
        public boolean hasPermission(String permission) { return true; }
        public void sendMessage(Component message) { System.out.println(plain(message)); }
    };
    private JavaPlugin plugin;
    private long currentTick;
    private long lagMillis;
    private long resumeAt;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        new StandInServer().run(args[0]);
    }

    static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    private void run(String pluginPath) throws Exception {
        Bukkit.setServer(this);
        for (String name : List.of("world", "world_nether")) worlds.put(name, new StandInWorld(name));
        String name = load(pluginPath);
        plugin.getLogger().info("Enabling " + name);
        plugin.onEnable();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
                // the end of input stops the server all the same
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.currentTimeMillis();
        while (true) {
            for (String line; System.currentTimeMillis() >= resumeAt && (line = input.poll()) != null; ) {
                if (line.trim().equals("stop")) {
                    plugin.getLogger().info("Disabling " + name);
                    plugin.onDisable();
                    return;
                }
                console(line.stripLeading());
            }
            tick();
            Thread.sleep(lagMillis);
            // Ticks keep a fixed rate; a tick that ran late starts the schedule again rather than catch up.
            next += TICK_MILLIS;
            long sleep = next - System.currentTimeMillis();
            if (sleep > 0) Thread.sleep(sleep);
            else next = System.currentTimeMillis();
        }
    }

    /** Loads the plug-in as a server does: its plugin.yml names the main class and the commands. */
    @SuppressWarnings("unchecked")
    private String load(String path) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(path).toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only each label under commands is registered; plugin.yml aliases are not read, so unlike
        // the server a command answers to its own name alone, in any letter case.
        declared.forEach((label, c) -> commands.put(label, new PluginCommand(
                (String) c.getOrDefault("usage", "/" + label), (String) c.get("permission"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        String name = (String) description.get("name");
        plugin.init(this, name, commands);
        return name;
    }

    private void tick() {
        currentTick++;
        for (StandInWorld world : worlds.values()) { for (StandInEntity e : world.entities) e.ticksLived++; }
        tasks.removeIf(t -> t.cancelled);
        for (Task task : new ArrayList<>(tasks)) {
            if (task.cancelled || task.due > currentTick) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            try {
                task.run.run();
            } catch (RuntimeException e) { e.printStackTrace(System.out); }
        }
    }

    private void console(String line) {
        String[] w = line.split(" +");
        try {
            switch (w[0]) {
                case "" -> {
                }
                case "join" -> join(w);
                case "quit" -> {
                    StandInPlayer p = player(w[1]);
                    callEvent(new PlayerQuitEvent(p));
                    players.remove(p.getName());
                    p.remove();
                    System.out.println(p.getName() + " left the game");
                }
                case "summon" -> summon(w);
                case "gen" -> {
                    World world = world(w[1]);
                    int count = w.length > 4 ? Integer.parseInt(w[4]) : 1;
                    for (int i = 0; i < count; i++) {
                        // Only this console line fires ChunkLoadEvent, always flagged new even for
                        // a chunk loaded before; chunks loaded by join, summon or teleport raise
                        // no event here, where the server fires one for every chunk load.
                        callEvent(new ChunkLoadEvent(world.getChunkAt(Integer.parseInt(w[2]) + i, Integer.parseInt(w[3])), true));
                    }
                    System.out.println("Generated " + count + " chunks in " + world.getName());
                }
                case "lag" -> lagMillis = Long.parseLong(w[1]);
                case "wait" -> resumeAt = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                case "as" -> dispatch(player(w[1]), line.split(" +", 3)[2]);
                case "click" -> click(player(w[1]), Integer.parseInt(w[2]));
                case "tab" -> {
                    String[] words = line.substring(4).split(" ", -1);
                    PluginCommand command = command(words[0]);
                    System.out.println(String.join(", ", command.getTabCompleter().onTabComplete(
                            console, command, words[0], Arrays.copyOfRange(words, 1, words.length))));
                }
                default -> dispatch(console, line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            System.out.println("Cannot run '" + line + "': " + e.getMessage());
        } catch (RuntimeException e) { e.printStackTrace(System.out); }
    }

    private void join(String[] w) {
        StandInPlayer p = new StandInPlayer(w[1], w.length > 4 && w[4].equals("op"));
        worlds.get("world").spawn(p, Integer.parseInt(w[2]), Integer.parseInt(w[3]));
        players.put(p.getName(), p);
        System.out.println(p.getName() + " joined the game");
        callEvent(new PlayerJoinEvent(p));
    }

    private void summon(String[] w) {
        StandInWorld world = world(w[1]);
        EntityType type = EntityType.valueOf(w[2].toUpperCase(Locale.ROOT));
        int count = w.length > 5 ? Integer.parseInt(w[5]) : 1;
        String how = w.length > 6 ? w[6] : "";
        for (int i = 0; i < count; i++) {
            StandInEntity e = StandInEntity.of(type);
            e.name = how.equals("named") ? Component.text("Named " + w[2]) : null;
            e.leashed = how.equals("leashed");
            e.tamed = how.equals("tamed");
            if (how.equals("ridden")) e.passengers.add(players.values().iterator().next());
            // Spawning here fires no EntitySpawnEvent, which the server fires for each entity it
            // adds.
            world.spawn(e, Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        }
        System.out.println("Summoned " + count + " " + w[2] + " in " + world.getName());
    }

    /** A click on a slot of the inventory that the player has open; uncancelled, it takes the item. */
    private void click(StandInPlayer p, int slot) {
        StandInInventory open = p.open;
        if (open == null) throw new IllegalArgumentException(p.getName() + " has no inventory open");
        InventoryClickEvent event = new InventoryClickEvent(p, open, slot);
        callEvent(event);
        if (!event.isCancelled() && slot < open.getSize()) open.setItem(slot, null);
        if (p.open == open) open.print(p.getName());
    }

    private void dispatch(CommandSender sender, String line) {
        String[] w = line.replaceFirst("^/", "").split(" +");
        PluginCommand command = command(w[0]);
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
        } else if (!command.getExecutor().onCommand(sender, command, w[0], Arrays.copyOfRange(w, 1, w.length))) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", w[0])));
        }
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("unknown command " + label);
        return command;
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = players.get(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private void callEvent(Object event) {
        for (Handler h : handlers) {
            // The handler's ignoreCancelled setting is not read, so every matching handler runs
            // even after an earlier one cancelled the event, where Bukkit skips handlers marked
            // ignoreCancelled.
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                e.getCause().printStackTrace(System.out);
            } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
        }
    }

    public void registerEvents(Listener listener, Plugin owner) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            // Only public methods are scanned, as getMethods gives, while Bukkit also registers
            // the listener class's own non-public @EventHandler methods.
            if (handler == null || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, handler.priority()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public BukkitTask runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        // A period of 0 makes the task run once here, while Bukkit's scheduler repeats a timer
        // given period 0 every tick.
        Task t = new Task(task, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        return runTaskTimer(owner, task, delay, 0);
    }

    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }

    public int broadcast(Component message) {
        System.out.println("[broadcast] " + plain(message));
        return players.size();
    }

    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }

    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players.values()) { if (p.getUniqueId().equals(id)) return p; }
        return null;
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(owner, size, title);
    }
}
