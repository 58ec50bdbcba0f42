// Stand-in for the PlaceholderAPI API (not the real one): only what the plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import standin.plugins.StandInPlugins;

/** register() hands the expansion to the stand-in PlaceholderAPI plug-in (standin.plugins), if it is loaded. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }
    public boolean register() {
        return getIdentifier() != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof StandInPlugins.PlaceholderAPI papi
                && papi.register(this);
    }
}
