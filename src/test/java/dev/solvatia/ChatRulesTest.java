package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatPreferences;
import dev.solvatia.chat.ChatText;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.console.ConsolePolicy;
import dev.solvatia.console.LogBuffer;
import dev.solvatia.discord.IngressLimit;

/** The rules the chat bridge, staff chat and Discord console rest on. */
class ChatRulesTest {
    static final String GUILD = "100000000000000100", CONSOLE = "100000000000000202", ROLE = "100000000000000301";

    static Settings settings(boolean administrator) throws Exception {
        ClassLoader resources = ChatRulesTest.class.getClassLoader();
        String bot = new String(resources.getResourceAsStream("bot.yml").readAllBytes())
                .replace("guild-id: \"\"", "guild-id: \"" + GUILD + "\"")
                .replace("private Discord channel.\n  enabled: false\n  channel-id: \"\"", "private Discord channel.\n  enabled: true\n  channel-id: \"" + CONSOLE + "\"")
                .replace("allow-administrator: true", "allow-administrator: " + administrator)
                .replace("allowed-role-ids: []", "allowed-role-ids: [\"" + ROLE + "\"]")
                .replace("blocked-commands: []", "blocked-commands: [/Stop]");
        return Settings.read(Configuration.parse(new String(resources.getResourceAsStream("config.yml").readAllBytes())),
                Configuration.parse(bot), null);
    }

    @Test
    void blockedWordsMatchWholeWordsAndOnlyFreshHumanTextIsRelayed() {
        List<String> words = List.of("secret");
        assertTrue(ChatText.blocked("My SECRET!", words));
        assertFalse(ChatText.blocked("secretive mysecret", words));
        assertTrue(ChatBridge.human(false, false, true, "hi", "dy!"));
        assertFalse(ChatBridge.human(true, false, true, "hi", "dy!"));
        assertFalse(ChatBridge.human(false, true, true, "hi", "dy!"));
        assertFalse(ChatBridge.human(false, false, false, "hi", "dy!"));
        assertFalse(ChatBridge.human(false, false, true, " ", "dy!"));
        assertFalse(ChatBridge.human(false, false, true, "dy!link", "dy!"));
    }

    @Test
    void eachChatPreferenceIsStoredOnItsOwn(@TempDir Path folder) throws Exception {
        UUID id = UUID.randomUUID();
        try (ChatPreferences preferences = new ChatPreferences(folder.resolve("chat.db"))) {
            assertEquals(new ChatPreferences.Preference(true, false, false), preferences.set(id, "outbound", false).get());
            assertEquals(new ChatPreferences.Preference(true, false, true), preferences.set(id, "notify", true).get());
        }
        try (ChatPreferences reopened = new ChatPreferences(folder.resolve("chat.db"))) {
            assertEquals(new ChatPreferences.Preference(true, false, true), reopened.get(id).get());
        }
    }

    @Test
    void aLimitAdmitsFiveInTwoSecondsPerSender() {
        Instant[] now = {Instant.parse("2026-01-01T00:00:00Z")};
        Clock clock = new Clock() {
            @Override public ZoneId getZone() { return ZoneOffset.UTC; }
            @Override public Clock withZone(ZoneId zone) { return this; }
            @Override public Instant instant() { return now[0]; }
        };
        IngressLimit limit = new IngressLimit(clock, 5, 2);
        for (int i = 0; i < 5; i++) assertTrue(limit.admit("steve"));
        assertFalse(limit.admit("steve"));
        assertTrue(limit.admit("alex"));
        now[0] = now[0].plusSeconds(2);
        assertTrue(limit.admit("steve"));
    }

    @Test
    void relayedLogsHideTheTokenCredentialsCodesAndMentions() {
        LogBuffer buffer = new LogBuffer();
        buffer.token("plain-token-of-any-shape");
        String safe = buffer.sanitize("t plain-token-of-any-shape\nAuthorization: Bot abc\ncode ABCDEF2"
                + " https://discord.com/api/webhooks/1/secretpart @everyone `x` \u00a7cred");
        for (String hidden : List.of("plain-token", "Bot abc", "ABCDEF2", "secretpart", "@everyone", "`", "\u00a7c"))
            assertFalse(safe.contains(hidden), safe);
        assertTrue(safe.contains("https://discord.com/api/webhooks/1/[") && safe.contains("everyone"), safe);
        assertFalse(buffer.sanitize("x MTIzNDU2Nzg5MDEyMzQ1Njc4.GabcDe.abcdefghijklmnopqrstuvwxyz012 y").contains("Gabc"));
        buffer.offer("line");
        assertEquals("```text\nline\n```", buffer.drain());
        assertEquals("", buffer.drain());
    }

    @Test
    void consoleCommandsComeOnlyFromAuthorizedMembersAsPlainUnblockedPostsInTheConsoleChannel() throws Exception {
        Settings admins = settings(true), roles = settings(false);
        assertTrue(ConsolePolicy.authorized(true, Set.of(), admins));
        assertFalse(ConsolePolicy.authorized(true, Set.of(), roles));
        assertTrue(ConsolePolicy.authorized(false, Set.of(ROLE), roles));
        assertFalse(ConsolePolicy.authorized(false, Set.of("100000000000000300"), admins));
        assertTrue(ConsolePolicy.source(new ConsolePolicy.Source(GUILD, CONSOLE, true, false, false, false, false), admins));
        for (ConsolePolicy.Source refused : List.of(new ConsolePolicy.Source(GUILD, "100000000000000200", true, false, false, false, false),
                new ConsolePolicy.Source(GUILD, CONSOLE, false, false, false, false, false),
                new ConsolePolicy.Source(GUILD, CONSOLE, true, true, false, false, false),
                new ConsolePolicy.Source(GUILD, CONSOLE, true, false, true, false, false),
                new ConsolePolicy.Source(GUILD, CONSOLE, true, false, false, true, false),
                new ConsolePolicy.Source(GUILD, CONSOLE, true, false, false, false, true)))
            assertFalse(ConsolePolicy.source(refused, admins), refused.toString());
        assertEquals("say hi", ConsolePolicy.command("/say hi"));
        for (String bad : List.of("//say", "dy!status", "say `x`", "say\u0007", " ", "sa$y hi", "x".repeat(513)))
            assertThrows(IllegalArgumentException.class, () -> ConsolePolicy.command(bad), bad);
        assertTrue(admins.bridge().blocked("minecraft:STOP now"));
        assertFalse(admins.bridge().blocked("stopwatch"));
    }
}
