// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static volatile Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    /** The stand-in allows the server to be replaced (one server after another in tests). */
    public static void setServer(Server running) { server = running; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static <T extends BanList<?>> T getBanList(BanList.Type type) { return server.getBanList(type); }
}
