/*
 * Checks Messages loaded from an empty or partly filled folder against the bundled message files.
 * It covers language fallback, per-key user overrides, escaping of inserted values, and that every
 * translation keeps the English keys and placeholders. Each test loads its own Messages from a
 * temporary folder.
 */
package dev.solvatia.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.solvatia.config.Configuration;

class MessagesTest {
    @TempDir Path folder;

    @Test
    void aMissingKeyFallsBackToEnglishThenToTheKey() throws Exception {
        Messages messages = Messages.load(folder);
        // German has its own text, an unknown key comes back as the key itself, and auto gives the
        // same text as English.
        assertTrue(messages.get(false, "de", "no-permission").contains("Berechtigung"));
        assertEquals("no-such-key", messages.get(true, "ru", "no-such-key"));
        assertEquals(messages.get(false, "en", "usage"), messages.get(false, "auto", "usage"));
    }

    @Test
    void aUserFileOverridesItsBundledCopyKeyByKey() throws Exception {
        // The user file sets only usage, so busy falls back to the bundled text and missing()
        // reports it as file:key.
        Files.writeString(folder.resolve("messages_en.yml"), "usage: 'Custom usage'\n");
        Messages messages = Messages.load(folder);
        assertEquals("Custom usage", messages.get(false, "en", "usage"));
        assertTrue(messages.get(false, "en", "busy").contains("busy"));
        assertTrue(messages.missing().contains("messages_en.yml:busy"));
        assertFalse(messages.missing().contains("messages_en.yml:usage"));
    }

    @Test
    void valuesCannotRestyleOrPingOnTheirSurface() throws Exception {
        Messages messages = Messages.load(folder);
        // The & and § colour codes in the value are dropped, leaving "red bold". safeDiscord puts
        // a zero-width space after @ and escapes the asterisks.
        String game = messages.render(false, "en", "invite", Map.of("invite_url", "&4red §lbold"));
        assertTrue(game.contains("red bold"), game);
        assertEquals("@\u200beveryone \\*x\\*", Messages.safeDiscord("@everyone *x*"));
    }

    @Test
    void everyTranslationHoldsTheEnglishKeysWithTheirPlaceholders() throws Exception {
        // The empty prefix and discord/ select the two sets of bundled files. Each of the four
        // translations must map the same keys to the same placeholders as English.
        for (String surface : List.of("", "discord/")) {
            Map<String, Object> english = slots(surface + "messages_en.yml");
            for (String lang : List.of("tr", "de", "es", "ru"))
                assertEquals(english, slots(surface + "messages_" + lang + ".yml"), surface + lang);
        }
    }

    private static Map<String, Object> slots(String file) throws Exception {
        try (var in = Messages.class.getClassLoader().getResourceAsStream(file)) {
            // Reads the file as UTF-8 and replaces each text by its placeholders, so the
            // comparison ignores wording.
            Map<String, Object> slots = new TreeMap<>(Configuration.parse(new String(in.readAllBytes(), "UTF-8")));
            slots.replaceAll((key, text) -> Messages.placeholders(String.valueOf(text)));
            return slots;
        }
    }
}
