/*
 * Builds localized console messages for startup and configuration failures, even when settings or
 * messages failed to load. The language comes from the loaded settings when they are available.
 * Otherwise it comes from plugin.diagnosticLanguage, and detectLanguage finds it by scanning the
 * raw config.yml and bot.yml text. text fills a template from the loaded Messages, or from the
 * catalogs bundled in the jar, which Bundled parses lazily. reason walks a failure's cause chain
 * to pick which message key to show.
 */
package dev.solvatia.language;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Localized console diagnostics that also work before the configuration is loaded. */
public final class ConsoleDiagnostics {
    private ConsoleDiagnostics() {}

    /**
     * Matches the configuration file names that can appear in failure messages, so the message can
     * name the file.
     */
    private static final Pattern FILE = Pattern.compile(
            "(?:(?:discord/)?messages_(?:en|tr|de|es|ru)|config|bot)\\.yml");
    private static final Pattern SETTING = Pattern.compile(
            "Invalid (setting|message|file): ([a-zA-Z0-9_./:-]+)");

    /** Message catalogs bundled in the jar, one per language. */
    private static final class Bundled {
        /**
         * As a nested holder, the catalogs are parsed on the first use of TEXT and only once.
         */
        static final Map<String, Map<String, Object>> TEXT = load();

        static Map<String, Map<String, Object>> load() {
            Map<String, Map<String, Object>> packs = new HashMap<>();
            for (String lang : Messages.LANGUAGES) {
                try (InputStream in = ConsoleDiagnostics.class.getClassLoader()
                        .getResourceAsStream("messages_" + lang + ".yml")) {
                    packs.put(lang, Configuration.parse(new String(Objects.requireNonNull(in).readAllBytes(),
                            StandardCharsets.UTF_8)));
                } catch (IOException failure) {
                    throw new IllegalStateException("Bundled diagnostics unavailable", failure);
                }
            }
            return Map.copyOf(packs);
        }
    }

    public static String detectLanguage(Path folder) {
        // With multiline mode, "^lang" matches a top-level key and "^  language" matches a key
        // indented exactly two spaces. A missing key or an unlisted value yields "auto".
        String global = scalar(read(folder.resolve("config.yml")), "^lang");
        String bot = scalar(read(folder.resolve("bot.yml")), "^  language");
        // The config.yml value wins when it is a listed language, then the bot.yml value, then
        // "en".
        return Messages.LANGUAGES.contains(global) ? global
                : Messages.LANGUAGES.contains(bot) ? bot : "en";
    }

    private static String read(Path file) {
        try {
            // A missing or unreadable file, or one over 256 KiB, is treated as empty text.
            return Files.size(file) <= 256 * 1024
                    ? Files.readString(file) : "";
        } catch (IOException ignored) {
            return "";
        }
    }

    private static String scalar(String text, String key) {
        Matcher match = Pattern.compile(
                "(?m)" + key + ":\\s*[\"']?(en|tr|de|es|ru|auto)[\"']?\\s*(?:#.*)?$").matcher(text);
        return match.find() ? match.group(1) : "auto";
    }

    public static String language(SolvaTia plugin) {
        try {
            Settings settings = plugin.settings();
            if (settings != null) {
                return Messages.language(settings.language(),
                        "auto", settings.botLanguage());
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when settings are null or reading them threw.
        String detected = plugin.diagnosticLanguage();
        return detected != null && Messages.LANGUAGES.contains(detected) ? detected : "en";
    }

    public static String text(SolvaTia plugin, String key, Map<String, String> values) {
        Messages messages = null;
        try {
            messages = plugin.messages();
        } catch (RuntimeException ignored) {
        }
        return text(messages, language(plugin), key, values);
    }

    /** Fills a template from the messages or the bundled catalog and strips colour codes. */
    public static String text(Messages messages, String language,
            String key, Map<String, String> values) {
        // An unknown or null language falls back to "en".
        String lang = language != null && Messages.LANGUAGES.contains(language) ? language : "en";
        String template = messages == null ? null : messages.get(false, lang, key);
        // A template equal to its key is treated as a miss, so the bundled catalog is used. If it
        // lacks the key too, the key itself becomes the text.
        if (template == null || template.equals(key)) {
            template = String.valueOf(Bundled.TEXT
                    .get(lang).getOrDefault(key, key));
        }
        // A slot with no value keeps its own text, so "{file}" stays "{file}". quoteReplacement
        // stops "$" or "\" in a value from being read as group references.
        Matcher slots = Pattern.compile("\\{([a-z_]+)}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (slots.find()) {
            slots.appendReplacement(out, Matcher.quoteReplacement(
                    Messages.safeMinecraft(values.getOrDefault(slots.group(1), slots.group()))));
        }
        slots.appendTail(out);
        // Colour and format codes with either prefix are removed, so "&aDone" becomes "Done".
        return out.toString().replaceAll("(?i)[&§][0-9a-fk-or]", "");
    }

    public static String reason(SolvaTia plugin, Throwable failure) {
        List<Throwable> chain = new ArrayList<>();
        // The chain stops after 16 causes or when a cause repeats, so a cyclic cause chain cannot
        // loop forever.
        for (Throwable at = failure; at != null && chain.size() < 16 && !chain.contains(at); at = at.getCause()) {
            chain.add(at);
        }
        String file = "";
        for (Throwable at : chain) {
            String message = at.getMessage();
            if (at instanceof Configuration.FileFailure
                    || message != null && message.startsWith("Invalid file: ")) {
                Matcher match = FILE.matcher(message == null ? "" : message);
                // Only the first file failure in the chain counts. Its file is named from the
                // message, or called "configuration" when no known name appears.
                file = match.find() ? match.group() : "configuration";
                break;
            }
        }
        if (!file.isEmpty()) {
            String position = "";
            for (Throwable at : chain) {
                // A position is added only for a syntax failure with a positive line number;
                // otherwise the slot is empty.
                if (at instanceof Configuration.SyntaxFailure syntax && syntax.line() > 0) {
                    position = text(plugin, "error-config-position", Map.of(
                            "line", Integer.toString(syntax.line()),
                            "column", Integer.toString(syntax.column())));
                    break;
                }
            }
            return text(plugin, "error-config-file", Map.of("file", file, "position", position));
        }
        for (Throwable at : chain) {
            String message = at.getMessage();
            Matcher setting = SETTING.matcher(message == null ? "" : message);
            // matches() requires the whole message to fit, so "Invalid setting: bot.token" yields
            // "bot.token", but extra text after it does not match.
            if (setting.matches()) {
                return text(plugin, "error-config-setting",
                        Map.of("setting", setting.group(2)));
            }
            if (message != null && message.startsWith("Unmanaged slash name collision")) {
                return text(plugin, "error-command-collision", Map.of());
            }
            if (at instanceof TimeoutException || at instanceof SocketTimeoutException) {
                return text(plugin, "error-timeout", Map.of());
            }
        }
        // Reached when no cause matched any known case.
        return text(plugin, "error-unexpected", Map.of());
    }

}
