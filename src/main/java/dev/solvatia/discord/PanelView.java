/*
 * Builds the account-link panel as a components-v2 card, wraps it in send or edit payloads, and
 * recognizes panels already posted. card produces the Container that create and update both take,
 * so a caller builds the card once and then chooses whether to post a new message or rewrite an
 * existing one. recognizable ties these together: it matches messages carrying the MARKER id that
 * card sets, or older embeds whose footer carries a panel tag.
 */
package dev.solvatia.discord;

import dev.solvatia.language.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dv8tion.jda.api.components.Component;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.container.ContainerChildComponent;
import net.dv8tion.jda.api.components.section.Section;
import net.dv8tion.jda.api.components.separator.Separator;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;
import net.dv8tion.jda.api.components.thumbnail.Thumbnail;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.dv8tion.jda.api.utils.messages.MessageEditBuilder;
import net.dv8tion.jda.api.utils.messages.MessageEditData;

public final class PanelView {
    /**
     * Unique component id set on the card's container, which recognizable compares against
     * top-level components.
     */
    public static final int MARKER = 0x445944;

    /**
     * recognizable requires a message's button custom ids to equal one of these sets exactly, so
     * any extra or missing button fails the marker check.
     */
    private static final Set<String> BUTTONS = Set.of("dd:panel:link", "dd:panel:account", "dd:panel:unlink");
    private static final Set<String> LABELED_BUTTONS = Set.of("dd:panel:brand", "dd:panel:link", "dd:panel:account", "dd:panel:unlink");

    private PanelView() {}

    /**
     * validatePanel runs on the server name before any text is rendered. The avatar thumbnail is
     * added only for a non-null, non-blank URL: an empty URL puts the plain text display straight
     * into the container with no Section.
     */
    public static Container card(Messages messages, String language, String serverName, String avatarUrl) {
        messages.validatePanel(serverName);
        String title = messages.render(true, language, "panel-title", Map.of("server_name", serverName));
        String description = messages.get(true, language, "panel-description");
        String privacy = messages.get(true, language, "panel-privacy");
        TextDisplay copy = TextDisplay.of("## " + title + "\n" + description + "\n\n" + privacy);
        ContainerChildComponent content = avatarUrl != null && !avatarUrl.isBlank()
                ? Section.of(Thumbnail.fromUrl(avatarUrl).withDescription("Discord"), copy) : copy;
        return Container.of(
                content,
                Separator.createDivider(Separator.Spacing.SMALL),
                ActionRow.of(
                        Button.primary("dd:panel:link", messages.get(true, language, "link")),
                        Button.danger("dd:panel:unlink", messages.get(true, language, "unlink")),
                        Button.secondary("dd:panel:account", messages.get(true, language, "account-button"))))
                .withAccentColor(0xFF55FF)
                .withUniqueId(MARKER);
    }

    /**
     * An empty allowed-mentions list stops any mention in the rendered text from pinging users or
     * roles.
     */
    public static MessageCreateData create(Container card) {
        return new MessageCreateBuilder()
                .setComponents(card)
                .useComponentsV2()
                .setAllowedMentions(List.of())
                .build();
    }

    /**
     * Content and embeds are cleared because an edit that switches a message to components v2
     * cannot keep them alongside the card.
     */
    public static MessageEditData update(Container card) {
        return new MessageEditBuilder()
                .setContent(null)
                .setEmbeds(List.of())
                .setComponents(card)
                .useComponentsV2()
                .setAllowedMentions(List.of())
                .build();
    }

    /**
     * Messages from any author other than the bot are rejected first.
     */
    public static boolean recognizable(Message message, String botId) {
        if (!message.getAuthor().getId().equals(botId)) return false;
        // Only top-level components are checked for the marker, while button ids below are
        // gathered from the whole component tree.
        boolean markedContainer = message.getComponents().stream()
                .anyMatch(component -> component.getType() == Component.Type.CONTAINER
                        && component.getUniqueId() == MARKER);
        Set<String> ids = new HashSet<>();
        message.getComponentTree().findAll(Button.class)
                .forEach(button -> ids.add(button.getCustomId()));
        if (markedContainer && (ids.equals(BUTTONS) || ids.equals(LABELED_BUTTONS))) return true;
        // A message fails the marker path if it lacks the marked container or has the wrong
        // buttons, and then passes only if an embed footer contains the panel tag.
        return message.getEmbeds().stream()
                .anyMatch(embed -> embed.getFooter() != null
                        && embed.getFooter().getText() != null
                        && embed.getFooter().getText().contains("dd:panel:v1"));
    }
}
