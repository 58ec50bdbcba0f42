/*
 * Runs the plugin in a fresh server under a per-test temporary directory with the Discord bot off,
 * driving it by console lines and simulated player commands and checking printed lines and written
 * files. start creates the server and loads the plugin, and stop shuts it down after each test if
 * one was started. answer runs a line and then waits up to ten seconds for a printed line
 * containing the text. Tests that restart call stop and start themselves and keep the same
 * directory, so written files and stored choices carry over.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/** The in-game jobs, run in the stand-in server as a player or the console would. */
class PluginJobsTest {
    /**
     * JUnit gives each test a new directory, so every test starts with no plugin files.
     */
    @TempDir Path dir;
    StandInServer server;

    Path data() { return dir.resolve("plugins/SolvaTia"); }

    void start() {
        server = StandInServer.start(dir);
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        // server is null when a test fails before start.
        if (server != null) server.stop();
    }

    /** Runs a line and waits for a printed line containing the text. */
    String answer(String line, String text) {
        server.run(line);
        return expect(text);
    }

    String expect(String text) {
        return server.await(printed -> printed.contains(text), Duration.ofSeconds(10));
    }

    @Test
    void startsWritesItsFilesAndRecoversFromABrokenConfigByReload() throws Exception {
        start();
        // The first start writes each of these files into the plugin folder.
        for (String file : List.of("config.yml", "bot.yml", "messages_en.yml", "messages_ru.yml", "discord/messages_en.yml"))
            assertTrue(Files.exists(data().resolve(file)), file);
        server.stop();
        assertTrue(server.drain().stream().anyMatch(line -> line.contains("Disabling SolvaTia")));
        String good = Files.readString(data().resolve("config.yml"));
        // An unclosed flow list makes config.yml invalid. The plugin reports line and column,
        // stays busy, and a reload with the good text brings it back.
        Files.writeString(data().resolve("config.yml"), good + "oops: [\n");
        start();
        assertTrue(expect("Cannot load config.yml at line").contains("column"));
        answer("solvatia admin status", "busy");
        Files.writeString(data().resolve("config.yml"), good);
        answer("solvatia admin reload", "Configuration reloaded");
        answer("solvatia admin status", "Bot disabled");
    }

    @Test
    void showsAndSavesTheInvite() throws Exception {
        start();
        answer("solvatia", "No Discord invite is set");
        // A non-Discord link is refused. Both invite commands tested here save to config.yml.
        answer("solvatia admin invite https://example.com/abc", "not a valid Discord invite");
        answer("solvatia setinvite https://discord.gg/abcd", "Discord invite set");
        assertTrue(Files.readString(data().resolve("config.yml")).contains("https://discord.gg/abcd"));
        answer("solvatia", "Join our Discord: https://discord.gg/abcd");
    }

    @Test
    void helpAndCompletionShowOnlyWhatTheSenderMayUse() {
        start();
        server.run("join Steve");
        // Drains earlier lines, so the next drain holds only the help output.
        server.drain();
        server.run("cmd Steve solvatia help");
        expect("/solvatia cancel");
        assertFalse(server.drain().stream().anyMatch(line -> line.contains("admin")));
        answer("cmd Steve solvatia admin", "You do not have permission");
        assertFalse(answer("tab Steve solvatia a", "tab:").contains("admin"));
        // A single admin permission is enough for completion to offer admin, while admin help
        // still omits commands Steve lacks, such as status.
        server.run("perm Steve solvatia.admin.reload true");
        assertTrue(answer("tab Steve solvatia a", "tab:").contains("admin"));
        server.run("cmd Steve solvatia admin help");
        expect("/solvatia admin reload");
        assertFalse(server.drain().stream().anyMatch(line -> line.contains("admin status")));
        answer("solvatia admin help 2", "Page 2 of");
        // A page beyond the last still answers with a line containing "page".
        answer("solvatia admin help 99", "page");
    }

    @Test
    void languagesArePerPlayerAndPerServerAndThePrefixIsShared() throws Exception {
        start();
        server.run("join Steve");
        answer("cmd Steve solvatia language de", "Deine Sprache ist jetzt de");
        answer("cmd Steve solvatia admin", "Dafür hast du keine Berechtigung");
        server.stop();
        start();
        server.run("join Steve");
        // The choice is read from the store after the join, off the main thread.
        String answer = "";
        // Up to 50 tries, 100 ms apart; the sleep runs in the update clause after each try.
        for (int i = 0; i < 50 && !answer.contains("Dafür hast du keine Berechtigung"); i++, Thread.sleep(100))
            answer = answer("cmd Steve solvatia admin", "[Steve]");
        assertTrue(answer.contains("Dafür hast du keine Berechtigung"), answer);
        answer("solvatia admin language tr", "Sunucu dili tr olarak ayarlandı");
        // The server language is saved to config.yml, and console replies use it while Steve keeps
        // de.
        assertTrue(Files.readString(data().resolve("config.yml")).contains("lang: tr"));
        answer("solvatia link", "Bunu yalnızca oyuncular kullanabilir");
        answer("solvatia admin prefix &6[Test]", "Önek");
        // The new prefix appears in Steve's German message too, so the prefix is shared across
        // languages.
        assertTrue(answer("cmd Steve solvatia admin", "Dafür").startsWith("[Steve] [Test] "));
    }

    @Test
    void reloadAppliesEditsAndDoctorReportsMissingKeys() throws Exception {
        start();
        Path config = data().resolve("config.yml");
        // (?m)^ limits the edit to the top-level prefix line.
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^prefix: .*$", "prefix: '[Edited]'"));
        answer("solvatia admin reload", "[Edited] Configuration reloaded");
        Path english = data().resolve("messages_en.yml");
        // Removing the usage key gives doctor a missing key to report.
        Files.writeString(english, Files.readString(english).replaceFirst("(?m)^usage: .*\\n", ""));
        answer("solvatia admin doctor", "Report saved to reports");
        assertTrue(Files.readString(data().resolve("reports/diagnostic.txt")).contains("Bot disabled"));
        assertTrue(expect("Missing message keys").contains("messages_en.yml:usage"));
    }

    @Test
    void linkingCommandsAnswerWhileTheBotIsOff() {
        start();
        server.run("join Steve");
        answer("cmd Steve solvatia link", "The Discord bot is not available");
        answer("cmd Steve solvatia status", "Your account is not linked");
        answer("cmd Steve solvatia unlink", "No linked account found");
        answer("cmd Steve solvatia confirm ABCDEF", "invalid or has expired");
        answer("cmd Steve solvatia cancel", "Cancelled");
        // A well-formed unknown UUID gives "Player not found", while a malformed one gives the
        // usage message.
        answer("solvatia admin unlink 00000000-0000-0000-0000-000000000001 left", "Player not found");
        answer("solvatia admin unlink not-a-uuid left", "Wrong usage");
    }

    @Test
    void anInlineTokenIsHiddenAndRefused() throws Exception {
        start();
        server.run("join Steve");
        server.run("op Steve");
        // Both command forms refuse the token without a usage error, and bot.yml keeps its empty
        // token.
        answer("cmd Steve solvatia admin bot token abcdefghijklmnopqrstuvwxyz0123456789", "token is not valid");
        server.run("cmd Steve dyda bot token abcdefghijklmnopqrstuvwxyz0123456789");
        expect("token is not valid");
        assertFalse(server.drain().stream().anyMatch(line -> line.contains("Wrong usage")));
        assertTrue(Files.readString(data().resolve("bot.yml")).contains("token: \"\""));
    }

    @Test
    void refusesMissingPermissionsAndPlayerOnlyCommandsFromTheConsole() {
        start();
        server.run("join Steve");
        answer("cmd Steve solvatia admin reload", "You do not have permission");
        answer("solvatia status", "Only players can use this");
        // No SEVERE line may have been printed since the server started.
        assertEquals(List.of(), server.drain().stream().filter(line -> line.contains("SEVERE")).toList());
    }
}
