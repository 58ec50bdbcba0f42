// Stand-in server (not a real Minecraft server): a simulated player, online or offline.
package standin.server;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scoreboard.Scoreboard;

final class FakePlayer implements Player, PlayerProfile {
    private final StandInServer server;
    private final UUID id;
    volatile String name, locale = "en_us", banned;
    volatile boolean online, op, playedBefore;
    volatile long lastPlayed;
    volatile Player killer;
    volatile Set<String> commands = new TreeSet<>();
    final Map<String, Boolean> perms = new ConcurrentHashMap<>();
    final Map<String, Object> meta = new ConcurrentHashMap<>();
    volatile Location location;

    FakePlayer(StandInServer server, UUID id, String name) {
        this.server = server; this.id = id; this.name = name;
        location = new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isBanned() { return banned != null; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public PlayerProfile getPlayerProfile() { return this; }
    /**
     * The expiry date and source are ignored in this stub, so a ban never lapses; Bukkit keeps
     * both with the ban.
     */
    @Override public void ban(String reason, Date expires, String source) { banned = reason == null ? "Banned by an operator." : reason; }

    @Override public World getWorld() { return location.getWorld(); }
    @Override public Location getLocation() { return location.clone(); }
    @Override public String getLocale() { return locale; }
    /**
     * Always true in this stub, unlike Bukkit, where a player hidden with hidePlayer gives false.
     */
    @Override public boolean canSee(Player player) { return true; }
    @Override public Player getKiller() { return killer; }
    @Override public Scoreboard getScoreboard() { return server.scoreboard(); }
    @Override public boolean hasMetadata(String key) { return meta.containsKey(key); }
    @Override public List<MetadataValue> getMetadata(String key) {
        Object value = meta.get(key);
        return value == null ? List.of() : List.of(() -> Boolean.parseBoolean(String.valueOf(value)));
    }

    @Override public void sendMessage(String message) { server.tell(name, message); }
    @Override public boolean hasPermission(String permission) { return server.plugins.permitted(op, perms, permission); }
    @Override public Spigot spigot() {
        return new Spigot() { @Override public void sendMessage(BaseComponent component) { server.tell(name, component.toLegacyText()); } };
    }

    @Override public void kickPlayer(String message) {
        server.mainOnly("player kick");
        if (!online) return;
        PlayerKickEvent event = new PlayerKickEvent(this, message, "\u00a7e" + name + " left the game");
        server.plugins.callEvent(event);
        if (event.isCancelled()) return;
        server.tell(name, "disconnected: " + message);
        server.quit(this, name + " lost connection: " + message);
    }
    /**
     * The fade-in, stay and fade-out times are ignored; the title only becomes one text line to
     * the player.
     */
    @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) { server.tell(name, "[title] " + title + " | " + subtitle); }
    @Override public void resetTitle() { server.tell(name, "[title reset]"); }
    @Override public void playSound(Location where, String sound, float volume, float pitch) { server.tell(name, "[sound] " + sound); }
    @Override public String toString() { return "FakePlayer{name=" + name + "}"; }
}
