/*
 * Builds the text of a linked-account card and a confirmation prompt for Discord. details formats
 * the link time in the configured zone, renders the "account" message, adds a separate date line
 * only when that template lacks a date placeholder, appends a capped role list, and throws rather
 * than returning a card longer than Cards.LIMIT. confirmation wraps a rendered countdown prompt
 * with a confirm and a cancel button whose ids both carry the same token.
 */
package dev.solvatia.discord;

import dev.solvatia.chat.ChatText;
import dev.solvatia.config.AccountSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.storage.Store;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;

public final class AccountView {
    private AccountView() {}

    public static String details(Messages messages, String lang, Store.Link link,
                                 String discordName, AccountSettings settings, List<String> roleNames) {
        Locale locale = lang.equals("en") ? Locale.ENGLISH : Locale.forLanguageTag(lang);
        // English puts the month before the day and other languages put the day first; both end
        // with 24-hour time and the zone of settings.zone().
        String pattern = lang.equals("en") ? "MMMM d, yyyy, HH:mm z" : "d MMMM yyyy, HH:mm z";
        String date = DateTimeFormatter.ofPattern(pattern, locale).withZone(settings.zone()).format(link.linkedAt());
        String card = messages.render(true, lang, "account", Map.of(
                "name", link.name(), "discord", discordName, "date", date));
        // The date appears once: inline when the account template names the date placeholder,
        // otherwise as its own line from "account-date".
        if (!Messages.placeholders(messages.get(true, lang, "account")).contains("date")) {
            card += "\n" + messages.render(true, lang, "account-date", Map.of("date", date));
        }
        if (settings.showRoles() && !roleNames.isEmpty()) {
            StringBuilder joined = new StringBuilder();
            for (String role : roleNames) {
                // Each role name is cut to plain text of at most 100 characters and escaped before
                // its length is measured.
                String display = Messages.safeDiscord(ChatText.plain(role, 100));
                // The +2 reserves room for the ", " separator, and the first name that would pass
                // 1200 ends the loop, so later shorter names are dropped too; at 1190 characters,
                // a 9-character name needs 1201 and stops the list.
                if (joined.length() + display.length() + 2 > 1200) break;
                if (!joined.isEmpty()) joined.append(", ");
                joined.append(display);
            }
            // The roles line is skipped when not even the first name fit.
            if (!joined.isEmpty()) card += "\n" + messages.get(true, lang, "account-roles") + " " + joined;
        }
        // An oversized card is rejected here instead of being truncated.
        if (card.length() > Cards.LIMIT) {
            throw new IllegalArgumentException("Account message too long");
        }
        return card;
    }

    /**
     * The token is embedded in both button ids ("dd:confirm:" and "dd:cancel:"), so a click can be
     * matched to this prompt.
     */
    public static Container confirmation(Messages messages, String lang, String token, int seconds) {
        return Container.of(
                TextDisplay.of(messages.render(true, lang, "confirm", Map.of("seconds", Integer.toString(seconds)))),
                ActionRow.of(
                        Button.danger("dd:confirm:" + token, messages.get(true, lang, "confirm-button")),
                        Button.success("dd:cancel:" + token, messages.get(true, lang, "cancel-button")))
        ).withAccentColor(0xED4245);
    }
}
