/*
 * Answers PlaceholderAPI requests for this plugin: onRequest turns the player into a UUID, or null
 * when there is none, and hands off to the static value method. value reads the plugin's cached
 * Discord link and the bot's state.
 */
package dev.solvatia.hook;

import dev.solvatia.SolvaTia;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Placeholders exposed through PlaceholderAPI. */
public final class PlaceholderHook extends PlaceholderExpansion {

    private final SolvaTia plugin;

    public PlaceholderHook(SolvaTia plugin) {
        this.plugin = plugin;
    }

    @Override public String getIdentifier() { return "solvatia"; }
    @Override public String getAuthor() { return "ExampleAuthor"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        return value(plugin, player == null ? null : player.getUniqueId(), params);
    }

    /** Resolves {@code linked}, {@code discord_name} and {@code bot_connected}. */
    public static String value(SolvaTia plugin, UUID player, String params) {
        // Until the plugin reports ready, every placeholder, known or not, resolves to an empty
        // string.
        if (!plugin.ready()) return "";
        // Locale.ROOT keeps the lowercasing the same on every locale, so "LINKED" still matches
        // "linked" under a Turkish default locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "linked" -> player == null ? "" : Boolean.toString(plugin.cachedLink(player).isPresent());
            case "discord_name" -> player == null ? "" : plugin.cachedLink(player)
                    .map(link -> link.discordName()).orElse("");
            case "bot_connected" -> Boolean.toString(plugin.bot() != null && plugin.bot().usable());
            // Returning null tells PlaceholderAPI the placeholder is not one of ours, so it leaves
            // the text unchanged.
            default -> null;
        };
    }
}
