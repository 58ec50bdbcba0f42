// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit;

public interface World {
    String getName();
    <T> T getGameRuleValue(GameRule<T> rule);
}
