/*
 * Serves the /whois slash command, deciding who may use it and how it is registered. lookup treats
 * the query as a mention, a raw snowflake or a Minecraft name, resolves it against the store's
 * links, gets online state from seen through the main thread, and returns one localized text. card
 * wraps that text in a coloured container. allowed gates each invocation, while defaultPermissions
 * and sameShape shape the registration and let an unchanged definition be kept.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatText;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.DefaultMemberPermissions;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import org.bukkit.entity.Player;

/**
 * /whois: reports what the store knows about a Minecraft name or a linked Discord user
 * (plus online / last-seen), allowed for an optional role allowlist or, when empty, the
 * Manage Server permission.
 */
public final class Whois {
    /**
     * Matches a user mention, including the "!" nickname form, and captures the 17 to 20 digit id.
     */
    private static final Pattern MENTION = Pattern.compile("<@!?([0-9]{17,20})>");
    /**
     * Allowed name characters and lengths. Input that fits neither this pattern nor an id form is
     * answered as not found without touching the store.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.]{1,16}");

    private Whois() {
    }

    /** Administrators always; otherwise an allowlisted role, or Manage Server when no roles are set. */
    public static boolean allowed(final Member member, final FeatureSettings.Whois whois) {
        // A null member is denied before any permission check.
        if (member == null) {
            return false;
        }

        if (member.hasPermission(Permission.ADMINISTRATOR)) {
            return true;
        }

        if (whois.roles().isEmpty()) {
            return member.hasPermission(Permission.MANAGE_SERVER);
        }

        // One matching role id is enough.
        for (final Role role : member.getRoles()) {
            if (whois.roles().contains(role.getId())) {
                return true;
            }
        }

        return false;
    }

    /** Visible to everyone when staff roles are set, otherwise behind Manage Server. The
     *  per-invocation {@link #allowed} check is the real gate either way. */
    public static DefaultMemberPermissions defaultPermissions(final FeatureSettings.Whois whois) {
        return whois.roles().isEmpty()
                ? DefaultMemberPermissions.enabledFor(Permission.MANAGE_SERVER)
                : DefaultMemberPermissions.ENABLED;
    }

    /** Whether a registered Whois command already matches this definition, so re-deploying
     *  it can be skipped. */
    public static boolean sameShape(final Command previous, final SlashCommandData definition) {
        // Only single-option definitions are compared. Any other option count counts as changed,
        // so the command is redeployed.
        if (previous.getOptions().size() != 1 || definition.getOptions().size() != 1) {
            return false;
        }

        final Command.Option old = previous.getOptions().get(0);
        final OptionData option = definition.getOptions().get(0);
        // Takes the raw permission bits, or null when none are set. Objects.equals makes two unset
        // sides compare as equal.
        final Long prevPermissions = previous.getDefaultPermissions() == null ? null : previous.getDefaultPermissions().getPermissionsRaw();
        final Long nextPermissions = definition.getDefaultPermissions() == null ? null : definition.getDefaultPermissions().getPermissionsRaw();

        // Option type and the command's own name and description are not part of this comparison.
        return old.getName().equals(option.getName())
                && old.getDescription().equals(option.getDescription())
                && old.isRequired() == option.isRequired()
                && Objects.equals(prevPermissions, nextPermissions);
    }

    public static String lookup(final SolvaTia plugin, final String query, final String lang) throws Exception {
        // A null query becomes empty, which fails both the mention and the name pattern.
        final String input = query == null ? "" : query.strip();
        final Matcher mention = MENTION.matcher(input);
        final Optional<Store.Link> link;

        // The mention form is tried before the bare id, so "<@id>" and the plain id resolve to the
        // same link.
        if (mention.matches()) {
            link = plugin.store().byDiscord(mention.group(1));
        } else if (Settings.snowflake(input)) {
            link = plugin.store().byDiscord(input);
        } else if (NAME.matcher(input).matches()) {
            link = plugin.store().byName(input);
        } else {
            // The echoed query is passed through ChatText.plain with a limit of 32 before it goes
            // into the reply.
            return plugin.messages().render(true, lang, "whois-not-found", Map.of("query", ChatText.plain(input, 32)));
        }

        // Without a link, the typed input doubles as the exact name used to find an online player.
        final String name = link.map(Store.Link::name).orElse(input);
        final UUID known = link.map(Store.Link::uuid).orElse(null);

        // Player state is read through plugin.mainValue, and this call waits for its result.
        final Seen seen = plugin.mainValue(() -> seen(plugin, known, name));

        // Chooses online, last seen, or never. lastPlayed is in milliseconds and is divided to
        // epoch seconds, so 5000 becomes "5", and a value of 0 reads as never.
        final String seenLine = seen.online()
                ? plugin.messages().get(true, lang, "whois-online")
                : seen.lastPlayed() > 0L
                ? plugin.messages().render(true, lang, "whois-last-seen", Map.of("time", Long.toString(seen.lastPlayed() / 1000L)))
                : plugin.messages().get(true, lang, "whois-never");

        if (link.isPresent()) {
            final Store.Link found = link.get();
            // Falls back to the numeric Discord id when no display name was stored.
            final String discord = found.discordName().isBlank() ? found.discord() : found.discordName();

            return plugin.messages().render(true, lang, "whois-linked", Map.of("player", found.name(), "discord_id", found.discord(), "discord", discord, "linked", Long.toString(found.linkedAt().getEpochSecond()))) + "\n" + seenLine;
        }

        // Not linked: show the player only while verifiably online.
        if (!seen.online()) {
            return plugin.messages().render(true, lang, "whois-not-found", Map.of("query", ChatText.plain(input, 32)));
        }

        // seen.name() is the live player's own name rather than the typed input.
        return plugin.messages().render(true, lang, "whois-not-linked", Map.of("player", seen.name())) + "\n" + seenLine;
    }

    /** A whois answer as a Components V2 card—green while the player is verifiably online,
     *  blurple otherwise. */
    public static Container card(final String body, final String onlineLine, final String heading) {
        // Online status is inferred from the rendered body containing the online line. The blank
        // check matters because every string contains an empty string.
        final boolean online = !onlineLine.isBlank() && body.contains(onlineLine);

        return Cards.titled("🔎 " + heading, body, null, online ? 5614165 : Cards.BLURPLE);
    }

    /** Online status (hidden players count as offline), last-played time, and the display name. */
    record Seen(boolean online, long lastPlayed, String name) {
    }

    static Seen seen(final SolvaTia plugin, final UUID known, final String name) {
        // A linked UUID takes priority. Otherwise the exact name is used, so an unlinked player
        // can only be found while online under that name.
        final Player player = known != null ? plugin.getServer().getPlayer(known) : plugin.getServer().getPlayerExact(name);
        final ChatBridge chat = plugin.chat();
        // Hidden players count as offline. The static ChatBridge.hidden check applies when there
        // is no chat bridge.
        final boolean visible = player != null && player.isOnline()
                && (chat == null ? !ChatBridge.hidden(player) : chat.visible(player));

        if (visible) {
            return new Seen(true, 0L, player.getName());
        }

        // Last-played time is fetched only for linked players. Unlinked names get 0, and lookup
        // answers those as not found when they are offline.
        final long lastPlayed = known == null ? 0L : plugin.getServer().getOfflinePlayer(known).getLastPlayed();
        return new Seen(false, lastPlayed, name);
    }
}
