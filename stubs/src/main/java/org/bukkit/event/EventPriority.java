// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
