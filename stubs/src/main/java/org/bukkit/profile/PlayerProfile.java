// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.profile;

import java.util.UUID;

public interface PlayerProfile {
    UUID getUniqueId();
    String getName();
}
