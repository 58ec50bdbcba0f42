/*
 * Turns player-influenced strings into bounded plain text and renders it for Discord, as
 * markdown-escaped template text, webhook names, avatar URLs and pings, or for Minecraft as
 * BungeeCord components. plain() is the shared sanitizer: most builders pass each field through it
 * with its own code-point limit, and the Discord builders then apply markdown(). substitute()
 * fills {slot} placeholders for both sides. Word blocking, name detection and attachment links
 * restricted to Discord media hosts complete the set. Holds no state beyond patterns compiled
 * once.
 */
package dev.solvatia.chat;

import dev.solvatia.language.Messages;
import dev.solvatia.util.Colors;

import java.awt.Color;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.utils.MarkdownSanitizer;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

/** Bounds, sanitizes and formats player-influenced chat strings before they
 * cross the Minecraft/Discord boundary. Discrete fields are stripped of Bukkit
 * and legacy color sequences as well as Unicode controls/format/line breaks. */
public final class ChatText {
    /**
     * Slot names are lower-case letters and underscores only, so a placeholder such as {Name} is
     * left in the text as typed.
     */
    private static final Pattern SLOT = Pattern.compile("\\{([a-z_]+)}");
    /**
     * Must run before CODE; otherwise CODE would strip the six digit pairs and leave "&x" behind.
     */
    private static final Pattern HEX_X = Pattern.compile("(?i)[&§]x(?:[&§][0-9a-f]){6}");
    private static final Pattern HEX = Pattern.compile("(?i)[&§]#[0-9a-f]{6}");
    private static final Pattern CODE = Pattern.compile("(?i)[&§][0-9a-fk-or]");
    /**
     * Control, format, line-separator and paragraph-separator characters; plain() turns each into
     * a space, not nothing.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}\\p{Cf}\\p{Zl}\\p{Zp}]");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    /**
     * Characters that markdown() escapes with a backslash after Messages.safeDiscord.
     */
    private static final Pattern MARKDOWN = Pattern.compile("([#>+!()\\-])");
    private static final Pattern NEWLINES = Pattern.compile("[\\r\\n]");
    private static final Pattern DISCORD_WORD = Pattern.compile("(?i)discord");
    private static final Pattern CLYDE = Pattern.compile("(?i)clyde");
    public static final int MAX_ATTACHMENTS = 5;
    /** A Discord message attachment: its kind, file name and URL. */
    public record Attachment(String kind, String name, String url) {}

    private static final Set<String> MEDIA_HOSTS = Set.of("cdn.discordapp.com", "media.discordapp.net");
    private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{3,16})(?![A-Za-z0-9_])");

    /** Fast check for text that plain() would leave unchanged, so such text
     * need not be rebuilt; all other input is normalized. */
    static boolean clean(final String text) {
        // Conservative: it may return false for text plain() would keep, such as "Tom & Jerry",
        // which only costs the slow path.
        final int length = text.length();
        if (length == 0) return true;
        if (text.charAt(0) == ' ' || text.charAt(length - 1) == ' ') return false;
        char previous = '\0';
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            // Rejects C0 controls, both color prefixes, DEL and the C1 range.
            if (c < ' ' || c == '&' || c == '§' || (c >= '\u007f' && c < '\u00a0')) return false;
            if (c == ' ') {
                if (previous == ' ') return false;
            } else if (c > '\u007f' && (Character.isWhitespace(c) || Character.isSpaceChar(c)
                    || Character.getType(text.codePointAt(i)) == Character.FORMAT)) return false;
            previous = c;
        }
        return true;
    }

    /** A non-positive limit yields an empty string; text longer than the limit
     * in code points is cut, preferably at a space, and ends with an ellipsis. */
    public static String plain(final String text, final int limit) {
        if (text == null) return "";
        // A clean string whose length in chars is within the limit has at most that many code
        // points, so it is returned as is.
        if (clean(text)) {
            if (limit <= 0) return "";
            if (text.length() <= limit) return text;
        }
        // Colors are stripped in the order HEX_X, HEX, CODE; then controls and stray § become
        // spaces, and runs of whitespace collapse before the trim.
        String value = HEX_X.matcher(text).replaceAll("");
        value = HEX.matcher(value).replaceAll("");
        value = CODE.matcher(value).replaceAll("");
        value = CONTROL.matcher(value).replaceAll(" ");
        value = value.replace('§', ' ');
        value = SPACE.matcher(value).replaceAll(" ").trim();
        if (limit <= 0) return "";
        // Keeps limit - 1 code points plus the ellipsis. For limit 10 and "hello wonderful world",
        // cut is "hello won", its last space (5) is at least max(1, 9/3 = 3), and the result is
        // "hello…". A space earlier than a third of the cut is ignored.
        if (value.codePointCount(0, value.length()) > limit) {
            String cut = value.substring(0, value.offsetByCodePoints(0, limit - 1));
            final int space = cut.lastIndexOf(' ');
            if (space >= Math.max(1, cut.length() / 3)) cut = cut.substring(0, space);
            value = cut.stripTrailing() + "…";
        }
        return value;
    }

    public static String discord(final String template, final String rank, final String name, final String message) {
        // The bold rank and its trailing space appear only when the rank is non-empty, so no empty
        // "****" is left.
        final String prefix = plain(rank, 64);
        final Map<String, String> values = Map.of(
                "rank", prefix.isEmpty() ? "" : "**" + markdown(prefix) + "** ",
                "name", markdown(plain(name, 64)), "message", markdown(plain(message, 800)));
        return substitute(template, values);
    }

    /**
     * For example, "-1" comes out as "\-1" after safeDiscord has run.
     */
    private static String markdown(final String value) {
        return MARKDOWN.matcher(Messages.safeDiscord(value)).replaceAll("\\\\$1");
    }

    public static String event(final String template, final String name, final String death) {
        // Death text gets the largest cap (1200), names 64.
        return substitute(template, Map.of("name", markdown(plain(name, 64)), "death", markdown(plain(death, 1200))));
    }

    public static String advancement(final String template, final String name, final String title) {
        return substitute(template, Map.of("name", markdown(plain(name, 64)), "advancement", markdown(plain(title, 128))));
    }

    /** Webhook display names may not contain "discord" or "clyde", so those words are altered. */
    public static String webhookName(final String rank, final String name) {
        // The rank is capped at 32 and the combined name at 80 before the word swaps, so rank
        // "Admin" with name "DiscordFan" becomes "Admin DcFan".
        final String prefix = plain(rank, 32);
        final String value = plain((prefix.isEmpty() ? "" : prefix + " ") + name, 80);
        return CLYDE.matcher(DISCORD_WORD.matcher(value).replaceAll("Dc")).replaceAll("Cly");
    }

    public static String webhookBody(final String message) { return markdown(plain(message, 800)); }

    /**
     * The UUID is inserted as is. The name is sanitized, then URL-encoded with spaces as %20
     * instead of "+".
     */
    public static String avatar(final String template, final UUID id, final String name) {
        return template.replace("{uuid}", id.toString())
                .replace("{name}", URLEncoder.encode(plain(name, 64), StandardCharsets.UTF_8).replace("+", "%20"));
    }

    /**
     * Only the text is lower-cased, so a word matches only if it is already lower-case. A hit must
     * start and end at a non-alphanumeric boundary: "ass" is not found in "class" but is found in
     * "ass!".
     */
    public static boolean blocked(final String text, final List<String> words) {
        if (words.isEmpty() || text == null || text.isEmpty()) return false;
        final String lower = text.toLowerCase(Locale.ROOT);
        // The search resumes at at + 1, so overlapping occurrences are checked too.
        for (final String word : words) for (int at = lower.indexOf(word); at >= 0; at = lower.indexOf(word, at + 1)) {
            final int end = at + word.length();
            final boolean start = at == 0 || !Character.isLetterOrDigit(lower.charAt(at - 1));
            final boolean finish = end >= lower.length() || !Character.isLetterOrDigit(lower.charAt(end));
            if (start && finish) return true;
        }
        return false;
    }

    /** Distinct @names shaped like a Minecraft username (3–16 word chars), in
     * the order they were typed. */
    public static List<String> mentionNames(final String text) {
        // The LinkedHashSet drops repeats while keeping first-seen order; the match is
        // case-sensitive, so "@Bob" and "@bob" are both kept.
        final Set<String> names = new LinkedHashSet<>();
        final Matcher m = MENTION.matcher(text);
        while (m.find()) names.add(m.group(1));
        return List.copyOf(names);
    }

    /** Replaces the escaped form of each given @name (an @ followed by a
     * zero-width space, underscores escaped) with a real `<@id>` ping. */
    public static String mention(final String discordText, final Map<String, String> ids) {
        String out = discordText;
        for (final Map.Entry<String, String> entry : ids.entrySet()) {
            // Underscores in the key are escaped to match markdown-escaped text. The lookahead
            // stops "bob" from matching inside "bobby" or before an escaping backslash, and the id
            // is quoted so "$" or "\" in it stays literal.
            out = Pattern.compile("@\u200b" + Pattern.quote(entry.getKey().replace("_", "\\_"))
                            + "(?![A-Za-z0-9_\\\\])")
                    .matcher(out).replaceAll(Matcher.quoteReplacement("<@" + entry.getValue() + ">"));
        }
        return out;
    }

    /**
     * Unknown slots become empty, and values are quoted so "$" and "\" stay literal: "{name} died:
     * {death}" with only name "Ann" gives "Ann died: ".
     */
    public static String substitute(final String template, final Map<String, String> values) {
        final Matcher m = SLOT.matcher(template); final StringBuffer out = new StringBuffer();
        while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(values.getOrDefault(m.group(1), "")));
        m.appendTail(out); return out.toString();
    }

    /** Prefixes the sanitized reply body with its author, if one is given. */
    public static String reply(final String author, final String message) {
        // With author "Ann" the result is "↪ Ann — hi", capped again at 800, so the prefix counts
        // toward the cap.
        final String name = identity(author);
        return name.isEmpty() ? body(message) : plain("↪ " + name + " — " + body(message), 800);
    }

    private static String body(final String value) {
        // The text is bounded before MarkdownSanitizer.sanitize strips Discord markdown, and
        // normalized again after it.
        return plain(MarkdownSanitizer.sanitize(plain(value, 800)), 800);
    }

    private static String identity(final String value) {
        // Also removes leftover "**" bold markers from the sanitized name.
        return plain(value, 64).replace("**", "");
    }

    /**
     * Whole-word and case-insensitive: "steve" is found in "hi Steve!" but not in "steven"; a null
     * or blank name never matches.
     */
    public static boolean names(final String message, final String name) {
        return name != null && !name.isBlank() && Pattern.compile("(?i)(?<![a-z0-9_])"
                + Pattern.quote(name) + "(?![a-z0-9_])").matcher(message).find();
    }

    public static TextComponent minecraft(final String template, final String role, final int color,
                                          final String name, final String message) {
        return minecraft(template, role, color, name, message, "");
    }

    /** Render only fixed literal template segments as legacy color. Discord
     * role/name/message values are added as plain components, so a user
     * cannot insert & color codes to impersonate or spoof the template. */
    public static TextComponent minecraft(final String template, final String role, final int color,
                                          final String name, final String message, final String replyAuthor) {
        // Values are sanitized here and added as plain components, never parsed as legacy text.
        Map<String, String> values = Map.of("role", identity(role), "name", identity(name),
                "message", reply(replyAuthor, message));
        final TextComponent result = new TextComponent();
        final Matcher slots = SLOT.matcher(template);
        int end = 0;
        // Tracks the color of the last literal part, starting at white, so each slot value takes
        // the color that precedes it.
        ChatColor current = ChatColor.WHITE;
        while (slots.find()) {
            final String literal = NEWLINES.matcher(template.substring(end, slots.start())).replaceAll(" ");
            for (final BaseComponent part : TextComponent.fromLegacyText(Colors.color(literal))) {
                // Bold is turned off on every part, so an &l in the template does not render bold.
                part.setBold(false); result.addExtra(part); current = part.getColor();
            }
            String value = values.getOrDefault(slots.group(1), "");
            // The role gets a trailing space only when non-empty, and it is colored by
            // readableColor(color), not by the template.
            if (slots.group(1).equals("role") && !value.isEmpty()) value += " ";
            final TextComponent part = new TextComponent(value);
            part.setBold(false); part.setColor(slots.group(1).equals("role") ? readableColor(color) : current);
            result.addExtra(part); end = slots.end();
        }
        // The tail after the last slot is rendered without updating current, since no slot follows
        // it.
        for (final BaseComponent part : TextComponent.fromLegacyText(Colors.color(template.substring(end)))) {
            part.setBold(false); result.addExtra(part);
        }
        return result;
    }

    public static ChatColor readableColor(final int rgb) {
        // 0 maps to gray; otherwise only the low 24 bits are used, so 0xFF3366CC becomes #3366CC.
        return rgb == 0 ? ChatColor.GRAY : ChatColor.of(new Color(rgb & 0xffffff));
    }

    /** Discord media hosts over HTTPS only (case-insensitive host), rejecting
     * user info, explicit ports, whitespace and control characters. */
    public static boolean discordMedia(final String url) {
        // Rejects any URL over 2048 chars or containing a char of code 32 or below, which covers
        // spaces and controls.
        if (url == null || url.length() > 2048 || url.chars().anyMatch(c -> c <= 32)) return false;
        try {
            final URI uri = new URI(url);
            // getPort() is -1 only when no port is written, so even an explicit ":443" is
            // rejected; the host is compared in lower case.
            return "https".equals(uri.getScheme()) && uri.getHost() != null
                    && MEDIA_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT))
                    && uri.getRawUserInfo() == null && uri.getPort() == -1;
        } catch (final URISyntaxException invalid) { return false; }
    }

    /** Appends up to MAX_ATTACHMENTS clickable links for Discord media attachments. */
    public static TextComponent attachments(final TextComponent line, final List<Attachment> items,
                                            final Function<String, String> labels,
                                            final String hover) {
        // Only accepted links count toward the cap, so of 7 items with 2 non-media URLs, 5 links
        // are added.
        int shown = 0;
        for (final Attachment item : items) {
            if (shown >= MAX_ATTACHMENTS || !discordMedia(item.url())) continue;
            final TextComponent link = new TextComponent();
            for (final BaseComponent part : TextComponent.fromLegacyText(Colors.color(
                    NEWLINES.matcher(labels.apply(item.kind())).replaceAll(" ")))) link.addExtra(part);
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, item.url()));
            link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{
                    new Text(substitute(Colors.color(hover), Map.of("name", plain(item.name(), 64))))
            }));
            // Each link is preceded by a space, and the given line is modified in place and
            // returned.
            line.addExtra(new TextComponent(" ")); line.addExtra(link); shown++;
        }
        return line;
    }
}
