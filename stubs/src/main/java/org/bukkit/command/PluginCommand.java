// Stand-in for the Paper API: a command from plugin.yml, with its usage, permission, executor and completer.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private final String usage;
    private final String permission;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String usage, String permission) {
        this.usage = usage;
        this.permission = permission;
    }

    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    /**
     * Null until set here; Bukkit's PluginCommand falls back to its owning plugin.
     */
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
