/*
 * Builds three embeds for community commands: online players, server addresses and configured
 * links. Each uses the blurple colour, passes names and addresses through safeDiscord, and shows
 * an "empty" message when it has nothing to list.
 */
package dev.solvatia.discord;

import dev.solvatia.config.CommunitySettings;
import dev.solvatia.language.Messages;

import java.util.Map;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

public final class CommunityInfo {
    private CommunityInfo() {}

    public static MessageEmbed players(Messages messages, String lang, ServerInfo.PlayersSnapshot players) {
        // Escaped names are joined with ", "; with no names the result is empty and is replaced by
        // the players-empty text.
        String list = players.names().stream().map(Messages::safeDiscord).collect(Collectors.joining(", "));
        if (list.isEmpty()) list = messages.get(true, lang, "players-empty");
        // The snapshot can list fewer names than the online count, and the gap is shown as a
        // "more" line; 12 online with 10 names renders a count of 2.
        if (players.online() > players.names().size()) {
            list += "\n" + messages.render(true, lang, "players-more", Map.of(
                    "count", Integer.toString(players.online() - players.names().size())));
        }
        return new EmbedBuilder().setColor(Cards.BLURPLE)
                .setTitle(messages.render(true, lang, "players-title", Map.of("count", Integer.toString(players.online()))))
                .setDescription(list)
                .build();
    }

    public static MessageEmbed addresses(Messages messages, String lang, CommunitySettings settings) {
        EmbedBuilder card = new EmbedBuilder().setColor(Cards.BLURPLE)
                .setTitle(messages.get(true, lang, "addresses-title"));
        if (!settings.javaAddress().isEmpty()) {
            card.addField(messages.get(true, lang, "address-java"), Messages.safeDiscord(settings.javaAddress()), false);
        }
        if (!settings.bedrockAddress().isEmpty()) {
            card.addField(messages.get(true, lang, "address-bedrock"), Messages.safeDiscord(settings.bedrockAddress()), false);
        }
        // Fields are added only for non-empty addresses, so with neither set the card falls back
        // to a description.
        if (card.getFields().isEmpty()) card.setDescription(messages.get(true, lang, "addresses-empty"));
        return card.build();
    }

    public static MessageEmbed links(Messages messages, String lang, CommunitySettings settings) {
        EmbedBuilder card = new EmbedBuilder().setColor(Cards.BLURPLE)
                .setTitle(messages.get(true, lang, "links-title"));
        for (CommunitySettings.Link link : settings.links()) {
            // The URL is not escaped with safeDiscord; only "@", "(" and ")" are percent-encoded
            // as %40, %28 and %29, and the rest is passed as written.
            card.addField(Messages.safeDiscord(link.name()), link.url()
                    .replace("@", "%40").replace("(", "%28").replace(")", "%29"), false);
        }
        if (card.getFields().isEmpty()) card.setDescription(messages.get(true, lang, "links-empty"));
        return card.build();
    }
}
