/*
 * Collects console output in a bounded in-memory queue and hands it out in chunks sized for one
 * chat message. offer sanitizes each piece of text, splits it into lines and parts, and evicts the
 * oldest lines to stay within a line cap and a byte cap. drain takes lines from the front until a
 * character budget is reached and wraps them in a text code block. The queue, byte estimate and
 * drop counter are guarded by the instance lock, while the redaction token is a volatile field
 * that sanitize reads without locking.
 */
package dev.solvatia.console;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Pattern;

public final class LogBuffer {
    /**
     * Terminal escape sequences such as colour resets, removed before any redaction so they cannot
     * split a secret and stop it from matching.
     */
    private static final Pattern ANSI = Pattern.compile("\u001B\\[[0-9;]*[a-zA-Z]");
    private static final Pattern COLOR = Pattern.compile("[§&][0-9a-fk-orA-FK-OR]");
    /**
     * Keeps the command prefix in group 1 and replaces only the argument that follows it.
     */
    private static final Pattern TOKEN_COMMAND = Pattern.compile(
            "(?i)(\\b(?:dyda|(?:dydiscord|discord)\\s+(?:admin|yonetim|yönetim))\\s+bot\\s+token\\s+)[^\\s]+");
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "(?i)(authorization\\s*[:=]\\s*)([^\\r\\n]+)");
    /**
     * Three dot-separated runs of URL-safe characters, at least 20, 6 and 20 long, are replaced
     * whole, with no prefix kept.
     */
    private static final Pattern BOT_TOKEN = Pattern.compile(
            "\\b[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]{20,}\\b");
    private static final Pattern WEBHOOK = Pattern.compile(
            "(?i)(https://[^\\s]+/(?:webhooks|interactions)/[0-9]+/)[^\\s]+");
    /**
     * Runs after the more specific patterns, so text they already replaced is only matched again
     * here when it follows a token label.
     */
    private static final Pattern TOKEN_VALUE = Pattern.compile("(?i)(token\\s*[:=]\\s*)[^\\s]+");
    private static final Pattern CODE = Pattern.compile("\\b[A-HJ-NP-Z2-9]{6,16}\\b");
    /**
     * Newline and tab are excluded so that line structure survives into offer.
     */
    private static final Pattern CONTROL = Pattern.compile("[\\p{Cntrl}&&[^\\n\\t]]");
    private final Deque<String> lines = new ArrayDeque<>();
    /**
     * Estimated UTF-8 size of everything in lines, kept in step on every add and removal so
     * eviction can test the byte cap without rescanning.
     */
    private int bytes;
    /**
     * Lines evicted since the last drain; reported once at the top of the next drain.
     */
    private long dropped;
    /**
     * Starts empty and is set from other threads, so it is volatile and sanitize skips literal
     * replacement while it is empty.
     */
    private volatile String token = "";

    public void token(String token) {
        this.token = token;
    }

    /** Removes Minecraft styling, credentials, fences, mentions and other channel-unsafe characters. */
    public String sanitize(String text) {
        String t = COLOR.matcher(ANSI.matcher(text).replaceAll("")).replaceAll("");
        // The configured token is replaced literally first, before the general patterns, so it is
        // hidden whatever its shape.
        if (!token.isEmpty()) t = t.replace(token, "[REDACTED]");
        t = TOKEN_COMMAND.matcher(t).replaceAll("$1[REDACTED]");
        t = AUTHORIZATION.matcher(t).replaceAll("$1[REDACTED]");
        t = BOT_TOKEN.matcher(t).replaceAll("[REDACTED]");
        t = WEBHOOK.matcher(t).replaceAll("$1[REDACTED]");
        t = TOKEN_VALUE.matcher(t).replaceAll("$1[REDACTED]");
        t = CODE.matcher(t).replaceAll("[REDACTED]");
        // Backticks become a look-alike character so log text cannot close the code fence that
        // drain adds, and each @ gets a zero-width space after it to break mention syntax.
        return CONTROL.matcher(t.replace("`", "\u02CB").replace("@", "@\u200B")).replaceAll("");
    }

    public synchronized void offer(String text) {
        String safe = sanitize(text);
        // Caps one call at 16,384 chars; when char 16,383 is a high surrogate the cut moves back
        // one so no half surrogate pair is kept.
        if (safe.length() > 16_384) {
            int cut = 16_384;
            if (Character.isHighSurrogate(safe.charAt(cut - 1))) cut--;
            safe = safe.substring(0, cut);
        }
        // The -1 limit keeps trailing empty strings, so blank lines at the end of the text are
        // kept as lines.
        for (String line : safe.split("\n", -1)) {
            for (String part : split(line, 1_500)) {
                int size = utf8(part);
                // Evicts from the front until both caps hold: at most 2,000 lines and 1 << 20 =
                // 1,048,576 estimated bytes; with 2,000 lines queued, one is removed before each
                // add. The isEmpty check lets a part be added to an empty queue without checking
                // the caps.
                while (!lines.isEmpty() && (lines.size() >= 2_000
                        || bytes + size > 1 << 20)) {
                    String removed = lines.removeFirst();
                    bytes -= utf8(removed);
                    dropped++;
                }
                lines.addLast(part);
                bytes += size;
            }
        }
    }

    /**
     * Counts bytes per UTF-16 unit without encoding: "é€😀" gives 2 + 3 + 4 = 9. A lone surrogate
     * is counted as 3 bytes.
     */
    static int utf8(String text) {
        int size = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) size++;
            else if (c < 0x800) size += 2;
            else if (Character.isHighSurrogate(c) && i + 1 < text.length()
                    && Character.isLowSurrogate(text.charAt(i + 1))) {
                // Skips the low surrogate, since the pair has already been counted as one
                // four-byte code point.
                size += 4;
                i++;
            } else size += 3;
        }
        return size;
    }

    public synchronized String drain() {
        StringBuilder out = new StringBuilder();
        // The drop notice goes first and resets the counter, so every loss is reported exactly
        // once.
        if (dropped > 0) {
            out.append("[SolvaTia: ").append(dropped).append(" lines dropped]\n");
            dropped = 0;
        }
        // Each line costs its length plus one newline against a 1,900-char budget, so the fenced
        // result stays at or under 1,911 chars. Since offer splits lines at 1,500 chars, at least
        // the first queued line always fits.
        while (!lines.isEmpty() && out.length() + lines.peekFirst().length() + 1 <= 1_900) {
            String line = lines.removeFirst();
            bytes -= utf8(line);
            out.append(line).append('\n');
        }
        // Returns an empty string, not an empty fence, when nothing was queued or dropped.
        return out.isEmpty() ? "" : "```text\n" + out + "```";
    }

    public synchronized int size() {
        return lines.size();
    }

    public synchronized void clear() {
        lines.clear();
        bytes = 0;
        dropped = 0;
    }

    public static List<String> split(String line, int limit) {
        List<String> parts = new ArrayList<>();
        // An empty line yields one empty part, so blank lines survive instead of disappearing.
        if (line.isEmpty()) return List.of("");
        for (int i = 0; i < line.length(); ) {
            int end = Math.min(i + limit, line.length());
            // Moves the chunk end back one when it would leave a high surrogate last; with limit
            // 1,500, a 3,200-char line with no pairs gives parts of 1,500, 1,500 and 200.
            if (end < line.length() && Character.isHighSurrogate(line.charAt(end - 1))) end--;
            parts.add(line.substring(i, end));
            i = end;
        }
        return parts;
    }
}
