/*
 * Builds the help embed; admins get the "help" description and others "commands-help", while the
 * three fields are the same for both.
 */
package dev.solvatia.discord;

import dev.solvatia.language.Messages;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.MessageEmbed;

public final class HelpView {
    private HelpView() {}

    public static MessageEmbed card(Messages messages, String language, boolean admin) {
        return new EmbedBuilder()
                .setColor(Cards.BLURPLE)
                .setTitle(messages.get(true, language, "help-card-title"))
                .setDescription(messages.get(true, language, admin ? "help" : "commands-help"))
                .addField(messages.get(true, language, "help-card-accounts"),
                        messages.get(true, language, "help-card-account-commands"), false)
                .addField(messages.get(true, language, "help-card-server"),
                        messages.get(true, language, "help-server") + "\n"
                                + messages.get(true, language, "help-community"), false)
                .addField(messages.get(true, language, "help-card-other"),
                        messages.get(true, language, "help-card-other-commands"), false)
                .build();
    }
}
