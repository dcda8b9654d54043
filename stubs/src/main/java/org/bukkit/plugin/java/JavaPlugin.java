// Stand-in for the Paper API: the base class of a plug-in, with its data folder plugins/<name>, its config.yml,
// its commands and its logger. The stand-in server calls init() before onEnable().
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, String name, Map<String, PluginCommand> commands) {
        this.server = server;
        this.commands = commands;
        dataFolder = new File("plugins", name);
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                System.out.println("[" + name + "] " + record.getMessage());
            }

            public void flush() { }
            public void close() { }
        });
    }

    public void onEnable() { }
    public void onDisable() { }
    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    private File configFile() { return new File(dataFolder, "config.yml"); }

    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, configFile().toPath());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit's JavaPlugin, which sets the jar's bundled config.yml as defaults after
        // loading, this stub reads only the file on disk, so a key missing from that file has no
        // default value here.
        config = new FileConfiguration();
        try {
            if (configFile().exists()) config.load(configFile());
        } catch (IOException e) { logger.severe("Cannot load " + configFile() + ": " + e); }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) { logger.severe("Cannot save " + configFile() + ": " + e); }
    }
}
