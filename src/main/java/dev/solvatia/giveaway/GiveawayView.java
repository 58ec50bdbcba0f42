/*
 * Builds the chat components for giveaways. card shows the prize, the winner count or the drawn
 * names, a relative end time, and enter and leave buttons. confirmation asks before leaving, with
 * confirm and cancel buttons carrying a token. reply shows one message. All wording comes from the
 * supplied Text renderer by key.
 */
package dev.solvatia.giveaway;

import dev.solvatia.discord.Cards;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.separator.Separator;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;

public final class GiveawayView {
    private GiveawayView() {}
    public static Container card(Text text, GiveawayStore.Giveaway g, List<GiveawayStore.Winner> winners) {
        // Any state other than DRAWN or CANCELLED, including DRAFT, uses the open text.
        var state = g.state().equals("DRAWN") ? "giveaway-drawn" : g.state().equals("CANCELLED")
                ? "giveaway-cancelled" : "giveaway-open";
        var drawn = winners.isEmpty() ? text.render("giveaway-no-winners", Map.of())
                : String.join(", ", winners.stream().map(GiveawayStore.Winner::name).toList());
        // A random marker goes in as the ends placeholder and is swapped for Discord timestamp
        // markup after rendering, so render never handles the markup. endsAt 1,060,000 ms becomes
        // <t:1060:R>, and a negative value is clamped to 0.
        var marker = "DDTIME" + UUID.randomUUID().toString().replace("-", "");
        var body = text.render(state, Map.of("prize", g.prize(),
                        "winners", g.state().equals("DRAWN") ? drawn : Integer.toString(g.winnerCount()), "ends", marker))
                .replace(marker, "<t:" + Math.max(0, Math.floorDiv(g.endsAt(), 1000)) + ":R>");
        // Buttons stay enabled for DRAFT and ACTIVE and are disabled once the giveaway is DRAWN or
        // CANCELLED.
        var disabled = !g.state().equals("ACTIVE") && !g.state().equals("DRAFT");
        return Container.of(TextDisplay.of("## " + text.render("giveaway-title", Map.of()) + "\n" + body),
                        Separator.createDivider(Separator.Spacing.SMALL),
                        ActionRow.of(Button.primary("dd:giveaway:" + g.id(),
                                        text.render("giveaway-enter", Map.of())).withDisabled(disabled),
                                Button.danger("dd:giveaway:leave:" + g.id(),
                                        text.render("giveaway-leave", Map.of())).withDisabled(disabled)))
                .withAccentColor(g.state().equals("CANCELLED") ? 0xAAAAAA : Cards.BLURPLE);
    }
    /**
     * Both buttons carry the same token, and their prefixes tell confirm apart from cancel.
     */
    public static Container confirmation(Text text, String token) {
        return Container.of(TextDisplay.of(text.render("giveaway-leave-confirm", Map.of())),
                ActionRow.of(Button.danger("dd:giveaway:confirm:" + token,
                        text.render("giveaway-leave", Map.of())), Button.success("dd:giveaway:cancel:" + token,
                        text.render("giveaway-leave-cancel", Map.of()))))
                .withAccentColor(0xED4245);
    }
    public static Container reply(Text text, String key) {
        return Container.of(TextDisplay.of(text.render(key, Map.of())))
                .withAccentColor(Cards.BLURPLE);
    }
    @FunctionalInterface public interface Text { String render(String key, Map<String, String> placeholders); }
}
