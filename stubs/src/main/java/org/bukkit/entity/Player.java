// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.entity;

import java.util.List;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Declares the player methods the plug-in calls; Spigot.sendMessage here throws, whereas Spigot's
 * sends the component to the player.
 */
public interface Player extends Entity, OfflinePlayer, CommandSender {
    String getLocale();
    boolean canSee(Player player);
    Player getKiller();
    Scoreboard getScoreboard();
    boolean hasMetadata(String key);
    List<MetadataValue> getMetadata(String key);
    void kickPlayer(String message);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void resetTitle();
    void playSound(Location location, String sound, float volume, float pitch);
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) { throw new UnsupportedOperationException("Not supported yet."); }
    }
}
