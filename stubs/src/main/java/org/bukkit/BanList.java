// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit;

public interface BanList<T> {
    enum Type { NAME, IP, PROFILE }
    void pardon(T target);
}
