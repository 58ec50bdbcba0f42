// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit;

import java.util.Date;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean hasPlayedBefore();
    long getLastPlayed();
    boolean isOp();
    boolean isBanned();
    Player getPlayer();
    PlayerProfile getPlayerProfile();
    void ban(String reason, Date expires, String source);
}
