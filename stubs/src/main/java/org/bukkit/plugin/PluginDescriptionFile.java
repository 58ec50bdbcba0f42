// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.plugin;

public final class PluginDescriptionFile {
    private final String name, version;
    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName; this.version = pluginVersion;
    }
    public String getName() { return name; }
    public String getVersion() { return version; }
}
