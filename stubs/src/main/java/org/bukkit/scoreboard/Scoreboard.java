// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Team getEntryTeam(String entry);
}
