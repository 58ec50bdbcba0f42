package dev.solvatia.language;

import dev.solvatia.config.Configuration;
import dev.solvatia.util.Colors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The message catalogs of both surfaces in every language. A user file overrides its bundled copy
 * key by key; a key missing in a language falls back to English, then to the key itself.
 */
public final class Messages {
    public static final List<String> LANGUAGES = List.of("en", "tr", "de", "es", "ru");
    public static final Set<String> CHOICES = Set.of("en", "tr", "de", "es", "ru", "auto");

    private static final Pattern SLOT = Pattern.compile("\\{([a-z_]+)}");
    /** Legacy, hex and stray section-sign codes, e.g. "&c", "&#ff0000", "§x§f§f§0§0§0§0". */
    private static final Pattern CODE = Pattern.compile(
            "(?i)[&§](?:x(?:[&§][0-9a-f]){6}|#[0-9a-f]{6}|[0-9a-fk-or])|§");
    /** Only these are escaped: ChatText escapes #>+!()- itself, and a second escape would show. */
    private static final Pattern MARKDOWN = Pattern.compile("([\\\\*_~`|\\[\\]<])");
    /** Keys (and key families) first shipped in this release; the merge adds them to existing files. */
    private static final List<String> RELEASE = List.of("whois-", "ticket-", "notice-", "server-started",
            "community-notice", "help-header", "link-code", "linked", "link-modal-", "status-linked",
            "status-not-linked", "unlink-confirm", "unlinked", "admin-unlink-confirm", "player-not-found",
            "not-linked", "invite-", "language-set", "global-language-set", "prefix-set", "reload-", "saved",
            "bot-restarted", "bot-enabled", "bot-disabled", "panel-sent", "panel-refreshed", "panel-enabled",
            "channel-set", "doctor-");

    /** Keyed by file name, e.g. "discord/messages_en.yml". */
    private final Map<String, Map<String, String>> files;
    private final Set<String> missing;

    private Messages(Map<String, Map<String, String>> files, Set<String> missing) {
        this.files = files;
        this.missing = missing;
    }

    /** Reads every catalog from the folder; keys a user file lacks come from the bundled copy. */
    public static Messages load(Path folder) throws IOException {
        Map<String, Map<String, String>> files = new HashMap<>();
        Set<String> missing = new TreeSet<>();
        for (String surface : List.of("", "discord/")) {
            for (String lang : LANGUAGES) {
                String file = surface + "messages_" + lang + ".yml";
                Map<String, String> text = new HashMap<>();
                try (InputStream in = Messages.class.getClassLoader().getResourceAsStream(file)) {
                    if (in != null) {
                        text = flat(Configuration.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
                Map<String, String> user = Map.of();
                Path path = folder.resolve(file);
                if (Files.exists(path)) {
                    try {
                        user = flat(Configuration.parse(Files.readString(path)));
                    } catch (IOException failure) {
                        throw new Configuration.FileFailure(file, failure);
                    }
                }
                for (String key : text.keySet()) {
                    if (!user.containsKey(key)) missing.add(file + ":" + key);
                }
                text.putAll(user);
                files.put(file, Map.copyOf(text));
            }
        }
        return new Messages(Map.copyOf(files), Collections.unmodifiableSet(missing));
    }

    /** Scalars only; a null, list or section value counts as absent. */
    private static Map<String, String> flat(Map<?, ?> yaml) {
        Map<String, String> out = new HashMap<>();
        yaml.forEach((key, value) -> {
            if (value != null && !(value instanceof Map || value instanceof Collection)) {
                out.put(String.valueOf(key), String.valueOf(value));
            }
        });
        return out;
    }

    /** Checks the panel texts of every language against Discord's limits. */
    public void validatePanel(String serverName) {
        for (String lang : LANGUAGES) {
            String title = render(true, lang, "panel-title", Map.of("server_name", serverName));
            String description = get(true, lang, "panel-description");
            String privacy = get(true, lang, "panel-privacy");
            // Same layout as PanelView.card; a text display holds at most 4000 characters.
            if (("## " + title + "\n" + description + "\n\n" + privacy).length() > 4000) {
                throw invalid(title.length() >= Math.max(description.length(), privacy.length()) ? "panel-title"
                        : description.length() >= privacy.length() ? "panel-description" : "panel-privacy");
            }
            for (String key : List.of("link", "unlink", "account-button")) {
                String label = get(true, lang, key);
                if (label.isBlank() || label.length() > 80) throw invalid(key);
            }
        }
    }

    private static IllegalArgumentException invalid(String key) {
        return new IllegalArgumentException("Invalid message: " + key);
    }

    /** The template; Minecraft text has its colour codes translated. An unknown key comes back as is. */
    public String get(boolean discord, String language, String key) {
        String lang = language != null && LANGUAGES.contains(language) ? language : "en";
        String surface = discord ? "discord/messages_" : "messages_";
        String text = files.get(surface + lang + ".yml").get(key);
        if (text == null) text = files.get(surface + "en.yml").getOrDefault(key, key);
        return discord ? text : Colors.color(text);
    }

    /** Fills {name} slots with values escaped for the surface. Unknown slots stay as written. */
    public String render(boolean discord, String language, String key, Map<String, String> values) {
        Matcher slot = SLOT.matcher(get(discord, language, key));
        StringBuilder out = new StringBuilder();
        while (slot.find()) {
            String value = values.get(slot.group(1));
            slot.appendReplacement(out, Matcher.quoteReplacement(value == null ? slot.group()
                    : discord ? safeDiscord(value) : safeMinecraft(value)));
        }
        return slot.appendTail(out).toString();
    }

    /** Bundled keys absent from the user's files, as "file:key", e.g. "messages_de.yml:usage". */
    public Set<String> missing() {
        return missing;
    }

    /** Escapes markdown and breaks mentions: "@bob_x" becomes "@\u200bbob\_x". */
    public static String safeDiscord(String text) {
        return text == null ? "" : MARKDOWN.matcher(text).replaceAll("\\\\$1").replace("@", "@\u200b");
    }

    /** Removes colour codes, so a value cannot restyle the text around it. */
    public static String safeMinecraft(String text) {
        return text == null ? "" : CODE.matcher(text).replaceAll("");
    }

    public static Set<String> placeholders(String template) {
        Set<String> names = new LinkedHashSet<>();
        if (template != null) {
            for (Matcher slot = SLOT.matcher(template); slot.find(); ) names.add(slot.group(1));
        }
        return names;
    }

    public static boolean releaseKey(String key) {
        return RELEASE.stream().anyMatch(key::startsWith);
    }

    /** The configured language unless "auto", then the detected one, then the fallback, then en. */
    public static String language(String configured, String detected, String fallback) {
        for (String lang : new String[] {configured, detected, fallback}) {
            if (lang != null && LANGUAGES.contains(lang)) return lang;
        }
        return "en";
    }
}
