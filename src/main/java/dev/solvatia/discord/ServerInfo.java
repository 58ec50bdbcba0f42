/*
 * Gathers server status and the visible player list on the main thread into snapshot records, then
 * renders status embeds. Both capture methods count a player only when they are visible:
 * plugin.chat()'s visible when a chat bridge exists, otherwise the local check below. The
 * four-argument render builds on the three-argument one and appends configured community fields.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.config.CommunitySettings;
import dev.solvatia.language.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class ServerInfo {
    private ServerInfo() {}

    public record Snapshot(String serverName, String version, int online, int maximum) {}

    public static Snapshot capture(SolvaTia plugin) {
        Server server = plugin.getServer();
        // Captures must run on the server's main thread; any other thread gets an
        // IllegalStateException.
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Server information requires the main thread");
        }
        // The player collection is copied so that the loop and the visibility checks use the same
        // list.
        List<Player> players = new ArrayList<>(server.getOnlinePlayers());
        ChatBridge chat = plugin.chat();
        int online = 0;
        for (Player player : players) {
            if (chat != null ? chat.visible(player) : visible(player, players)) online++;
        }
        // Keeps the text before the first hyphen, e.g. "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4"; a
        // version without a hyphen is kept whole.
        String version = server.getBukkitVersion().split("-", 2)[0];
        return new Snapshot(plugin.settings().serverName(), version, online, server.getMaxPlayers());
    }

    public record PlayersSnapshot(List<String> names, int online) {
        public PlayersSnapshot {
            // Stores an unmodifiable copy of the list.
            names = List.copyOf(names);
        }
    }

    public static PlayersSnapshot capturePlayers(SolvaTia plugin) {
        Server server = plugin.getServer();
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Player information requires the main thread");
        }
        List<Player> players = new ArrayList<>(server.getOnlinePlayers());
        ChatBridge chat = plugin.chat();
        List<String> names = new ArrayList<>();
        int online = 0;
        for (Player player : players) {
            if (chat != null ? chat.visible(player) : visible(player, players)) {
                online++;
                // Names stop at 100, but online keeps counting, so 150 visible players give 100
                // names and online 150. Sorting happens after the cap, so which names are kept
                // depends on iteration order.
                if (names.size() < 100) {
                    String name = player.getName();
                    // Names longer than 16 characters are truncated to 16.
                    names.add(name.length() > 16 ? name.substring(0, 16) : name);
                }
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return new PlayersSnapshot(names, online);
    }

    public static MessageEmbed render(Messages messages, String language,
                                      Snapshot snapshot, CommunitySettings settings) {
        // Community fields are escaped with safeDiscord and use inline false, so each one sits on
        // its own row below the status fields.
        EmbedBuilder card = new EmbedBuilder(render(messages, language, snapshot));
        for (CommunitySettings.Field field : settings.fields()) {
            card.addField(Messages.safeDiscord(field.name()),
                    Messages.safeDiscord(field.value()), false);
        }
        return card.build();
    }

    /**
     * A player counts as hidden if ChatBridge marks them hidden or any other online player cannot
     * see them. The player's own entry is skipped.
     */
    private static boolean visible(Player player, List<Player> players) {
        if (ChatBridge.hidden(player)) return false;
        for (Player viewer : players) {
            if (!viewer.getUniqueId().equals(player.getUniqueId())
                    && !viewer.canSee(player)) return false;
        }
        return true;
    }

    /**
     * The players field reads online/maximum, e.g. "3/20"; players and version are both inline
     * fields.
     */
    public static MessageEmbed render(Messages messages, String language, Snapshot snapshot) {
        return new EmbedBuilder()
                .setColor(Cards.BLURPLE)
                .setTitle(messages.render(true, language, "server-info-title",
                        Map.of("server_name", snapshot.serverName())))
                .addField(messages.get(true, language, "server-info-players"),
                        snapshot.online() + "/" + snapshot.maximum(), true)
                .addField(messages.get(true, language, "server-info-version"),
                        Messages.safeDiscord(snapshot.version()), true)
                .build();
    }
}
