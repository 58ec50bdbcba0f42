/*
 * Builds bounded Components V2 containers from plain text, titled text, log entries and converted
 * embeds. Each builder fills text displays in order, with dividers between them, and takes its
 * length from a shared budget of LIMIT characters. bound shortens any over-long piece to fit its
 * share. Accent colours come either from the caller or from the embed, with BLURPLE as the
 * fallback.
 */
package dev.solvatia.discord;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.container.ContainerChildComponent;
import net.dv8tion.jda.api.components.separator.Separator;
import net.dv8tion.jda.api.components.textdisplay.TextDisplay;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;

public final class Cards {
    public static final int BLURPLE = 0x5865F2;
    public static final int CONSOLE = 0x4F545C;
    /** Upper bound for the visible text of one card. */
    static final int LIMIT = 3_900;

    private Cards() {
    }

    public static Container text(String body) {
        return text(body, BLURPLE);
    }

    public static Container text(String body, int color) {
        // A blank body is replaced with one zero-width space, so the card always carries a text
        // display with content.
        return Container.of(TextDisplay.of(bound(body.isBlank() ? "\u200B" : body, LIMIT)))
                .withAccentColor(color);
    }

    public static Container titled(String title, String body, String footer, int color) {
        List<ContainerChildComponent> parts = new ArrayList<>();
        int budget = LIMIT;
        if (title != null && !title.isBlank()) {
            // Newlines in the title are flattened so the heading markup covers the whole title,
            // and the header is bounded to 300 chars before its length is charged to the budget.
            String head = bound("### " + title.replace('\n', ' '), 300);
            parts.add(TextDisplay.of(head));
            budget -= head.length();
            parts.add(Separator.createDivider(Separator.Spacing.SMALL));
        }
        // Room for the footer is reserved before the body is bounded: a 10-char title gives a
        // 13-char head and a budget of 3,887, and a 20-char footer reserves 24, leaving the body
        // 3,863. Any non-null footer reserves room, even a blank one that is never added, and
        // Math.max keeps the body limit at least 1.
        String text = bound(body == null || body.isBlank() ? "\u200B" : body,
                Math.max(1, budget - (footer == null ? 0 : Math.min(footer.length() + 4, 200))));
        parts.add(TextDisplay.of(text));
        if (footer != null && !footer.isBlank()) parts.add(TextDisplay.of(bound("-# " + footer.replace('\n', ' '), 200)));
        return Container.of(parts).withAccentColor(color);
    }

    public static Container log(String body, int color, String source, Instant when) {
        // Uses chat timestamp markup on epoch seconds, so each viewer sees the time in their own
        // zone.
        String time = "<t:" + when.getEpochSecond() + ":t>";
        return titled(null, body, source == null || source.isBlank() ? time : source + " · " + time,
                color);
    }

    public static Container console(String output) {
        return text(output, CONSOLE);
    }

    /** Converts a conventional embed into one bounded Components V2 card. */
    public static Container of(MessageEmbed embed) {
        List<ContainerChildComponent> parts = new ArrayList<>();
        int budget = LIMIT;
        StringBuilder head = new StringBuilder();
        // Title and description share one block, so they are bounded together and are not split by
        // a divider.
        if (embed.getTitle() != null && !embed.getTitle().isBlank()) head.append("### ").append(embed.getTitle());
        if (embed.getDescription() != null && !embed.getDescription().isBlank()) {
            if (!head.isEmpty()) head.append('\n');
            head.append(embed.getDescription());
        }
        StringBuilder fields = new StringBuilder();
        List<String> inline = new ArrayList<>();
        for (var field : embed.getFields()) {
            String name = Objects.toString(field.getName(), "");
            String value = Objects.toString(field.getValue(), "");
            // Inline fields with single-line values are held back and later joined into one row;
            // any other field first flushes the pending row, so field order is kept.
            if (field.isInline() && !value.contains("\n")) inline.add("**" + name + ":** " + value);
            else {
                flush(fields, inline);
                if (!fields.isEmpty()) fields.append("\n\n");
                fields.append("**").append(name).append("**\n").append(value);
            }
        }
        flush(fields, inline);
        StringBuilder foot = new StringBuilder();
        if (embed.getFooter() != null && embed.getFooter().getText() != null && !embed.getFooter().getText().isBlank())
            foot.append("-# ").append(embed.getFooter().getText());
        if (embed.getTimestamp() != null) {
            if (!foot.isEmpty()) foot.append('\n');
            foot.append("-# <t:").append(embed.getTimestamp().toEpochSecond()).append(":R>");
        }
        // Blocks are bounded in the order head, fields, footer, each against what the earlier ones
        // left. Once the budget reaches zero the remaining blocks are skipped, and empty blocks
        // add no divider.
        for (StringBuilder block : List.of(head, fields, foot)) {
            if (block.isEmpty() || budget <= 0) continue;
            if (!parts.isEmpty()) parts.add(Separator.createDivider(Separator.Spacing.SMALL));
            String text = bound(block.toString(), budget);
            budget -= text.length();
            parts.add(TextDisplay.of(text));
        }
        // An embed with no text still produces a single zero-width-space display.
        if (parts.isEmpty()) parts.add(TextDisplay.of("\u200B"));
        int color = embed.getColorRaw();
        // An unset embed colour becomes BLURPLE; any other colour is masked to its 24 RGB bits.
        return Container.of(parts).withAccentColor(color == Role.DEFAULT_COLOR_RAW ? BLURPLE : color & 0xFFFFFF);
    }

    private static void flush(StringBuilder fields, List<String> inline) {
        if (inline.isEmpty()) return;
        if (!fields.isEmpty()) fields.append("\n\n");
        fields.append(String.join(" · ", inline));
        // Clearing the list stops the same inline entries from being added again on the next
        // flush.
        inline.clear();
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it keeps limit - 1 chars and appends an
     * ellipsis, so for limit 10 a 20-char text gives 9 chars plus '…'. The result can exceed limit
     * only when limit is below 1.
     */
    static String bound(String text, int limit) {
        if (text.length() <= limit) return text;
        String cut = text.substring(0, Math.max(0, limit - 1));
        int line = cut.lastIndexOf('\n');
        // Prefers ending at the last newline when that newline lies past half the limit, so a long
        // cut does not stop mid-line.
        if (line > limit / 2) cut = cut.substring(0, line);
        while (cut.endsWith("\\")) cut = cut.substring(0, cut.length() - 1);
        return cut + '…';
    }
}
