package dev.solvatia.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {
    @TempDir Path folder;

    @Test
    void aMissingKeyFallsBackToEnglishThenToTheKey() throws Exception {
        Messages messages = Messages.load(folder);
        assertEquals(messages.get(false, "en", "help-header"), messages.get(false, "tr", "help-header"));
        assertTrue(messages.get(false, "de", "no-permission").contains("Berechtigung"));
        assertEquals("no-such-key", messages.get(true, "ru", "no-such-key"));
        assertEquals(messages.get(false, "en", "usage"), messages.get(false, "auto", "usage"));
    }

    @Test
    void aUserFileOverridesItsBundledCopyKeyByKey() throws Exception {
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
        String game = messages.render(false, "en", "invite", Map.of("invite_url", "&4red §lbold"));
        assertTrue(game.contains("red bold"), game);
        assertEquals("@\u200beveryone \\*x\\*", Messages.safeDiscord("@everyone *x*"));
    }
}
