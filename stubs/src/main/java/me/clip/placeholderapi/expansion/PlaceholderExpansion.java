// Stand-in for the PlaceholderAPI API (not the real one): only what the plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

/** There is no PlaceholderAPI plug-in in the stand-in server: register() only says yes. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();
    public boolean persist() { return false; }
    public String onRequest(OfflinePlayer player, String params) { return null; }
    public boolean register() { return getIdentifier() != null; }
}
