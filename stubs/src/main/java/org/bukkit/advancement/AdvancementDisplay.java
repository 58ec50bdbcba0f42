// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.advancement;

public interface AdvancementDisplay {
    String getTitle();
    boolean shouldAnnounceChat();
}
