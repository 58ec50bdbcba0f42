// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Stand-in constructor: the server builds commands from plugin.yml. */
    public PluginCommand(String name, Plugin owner, String usage, String permission, String permissionMessage) {
        super(name, usage, permission, permissionMessage);
        this.owner = owner; this.executor = owner;
    }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owner : executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}
