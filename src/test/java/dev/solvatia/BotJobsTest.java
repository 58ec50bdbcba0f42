package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

/** The Discord jobs, run in the stand-in server with the loopback Discord stand-in. */
class BotJobsTest {
    static final String TOKEN = "stand-in-token-abcdefghijklmnopqrstuvwxyz";
    @TempDir Path dir;
    DiscordStandIn discord;
    StandInServer server;

    Path data() { return dir.resolve("plugins/SolvaTia"); }

    /** Starts Discord and the server with the bot enabled for the stand-in's guild. */
    void start(String token) throws Exception {
        Files.createDirectories(data());
        try (var in = getClass().getClassLoader().getResourceAsStream("bot.yml")) {
            Files.writeString(data().resolve("bot.yml"), new String(in.readAllBytes())
                    .replaceFirst("(?m)^enabled: false", "enabled: true").replace("token: \"\"", "token: \"" + token + "\"")
                    .replace("guild-id: \"\"", "guild-id: \"" + DiscordStandIn.GUILD + "\"")
                    .replaceFirst("  channel-id: \"\"", "  channel-id: \"" + DiscordStandIn.PANEL + "\""));
        }
        if (discord == null) discord = DiscordStandIn.start(TOKEN);
        System.setProperty("solvatia.discord.url", discord.baseUrl());
        server = StandInServer.start(dir);
        discord.printTo(server::print);
        server.addConsoleCommand("discord", discord::command);
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        if (discord != null) discord.close();
    }

    String answer(String line, String text) {
        server.run(line);
        return expect(text);
    }

    String expect(String text) {
        return server.await(printed -> printed.contains(text), Duration.ofSeconds(20));
    }

    /** Has Steve ask for a code and Bob redeem it through the panel. */
    void link() {
        server.run("join Steve");
        Matcher code = Pattern.compile("link code is (\\w+)").matcher(answer("cmd Steve solvatia link", "link code is"));
        assertTrue(code.find());
        server.run("discord member 7 Bob");
        answer("discord click - 7 dd:panel:link", "modal for @Bob");
        server.run("discord modal 7 - code=" + code.group(1));
        // The player's message and the member's reply come in either order.
        var left = new java.util.ArrayList<>(java.util.List.of("Linked **Steve** to Bob", "[Steve] [SolvaTia] Your account is now linked to Bob"));
        while (!left.isEmpty()) left.removeIf(server.await(line -> left.stream().anyMatch(line::contains), Duration.ofSeconds(20))::contains);
    }

    /** Runs a line whose answer names a confirmation token, and returns the token. */
    String token(String line) {
        Matcher token = Pattern.compile("(?:confirm |dd:confirm:)(\\w{6})").matcher(answer(line, "confirm"));
        assertTrue(token.find());
        return token.group(1);
    }

    @Test
    void connectsAndIsStoppedStartedAndRestartedByCommands() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        answer("solvatia admin status", "Bot connected");
        answer("solvatia admin bot disable", "Bot disabled");
        answer("solvatia admin status", "Bot disabled");
        answer("solvatia admin bot enable", "Bot enabled");
        expect("Discord bot connected");
        answer("solvatia admin bot restart", "restarted");
        expect("Discord bot connected");
        answer("solvatia admin bot guild 123456789012345678", "The Discord bot is not available");
        assertTrue(Files.readString(data().resolve("bot.yml")).contains(DiscordStandIn.GUILD));
        answer("solvatia admin bot language de", "Saved");
        assertTrue(Files.readString(data().resolve("bot.yml")).contains("language: de"));
        expect("Discord bot connected");
        expect("Konto verknüpfen");
    }

    @Test
    void aWrongTokenIsReportedOnTheConsoleAndToAdmins() throws Exception {
        start("wrong-token-abcdefghijklmnopqrstuvwxyz012");
        server.run("join Alex");
        server.run("op Alex");
        expect("token was refused");
        expect("[Alex]");
        answer("solvatia admin status", "Bot failed");
    }

    @Test
    void thePanelIsSentRefreshedTakenDownAndBroughtBack() throws Exception {
        start(TOKEN);
        expect("[button \"Link account\" dd:panel:link]");
        answer("solvatia admin panel refresh", "Panel refreshed");
        assertEquals(1, discord.messages(DiscordStandIn.PANEL).size());
        answer("solvatia admin panel disable", "Panel disabled");
        answer("solvatia admin panel enable", "Panel enabled");
        answer("solvatia admin panel channel 100000000000000999", "channel does not exist");
        answer("solvatia admin panel channel " + DiscordStandIn.GENERAL, "[discord #general");
        expect("Channel set");
        // With the stored message id lost, the old panel in #panel is found again by its marker.
        server.stop();
        Files.delete(data().resolve("data.db"));
        start(TOKEN);
        expect("[discord #panel edit");
        answer("solvatia admin panel send", "Panel sent");
        assertEquals(1, discord.messages(DiscordStandIn.PANEL).size());
    }

    @Test
    void aMemberLinksWithTheCodeAndAWrongOrUsedCodeIsRefused() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        link();
        answer("cmd Steve solvatia status", "Bob");
        server.run("discord member 8 Eve");
        answer("discord click - 8 dd:panel:link", "modal for @Eve");
        answer("discord modal 8 - code=ABCDEF", "Invalid or expired code");
    }

    @Test
    void theAccountAndUnlinkButtonsShowAndRemoveTheLink() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        link();
        assertTrue(answer("discord click - 7 dd:panel:account", "reply to @Bob").contains("Steve"));
        answer("discord click - 7 dd:cancel:" + token("discord click - 7 dd:panel:unlink"), "Cancelled.");
        answer("cmd Steve solvatia status", "Bob");
        answer("discord click - 7 dd:confirm:" + token("discord click - 7 dd:panel:unlink"), "was unlinked");
        answer("cmd Steve solvatia status", "not linked");
    }

    @Test
    void aPlayerUnlinksInGameAfterConfirmingAndCancelKeepsTheLink() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        link();
        token("cmd Steve solvatia unlink");
        answer("cmd Steve solvatia cancel", "Cancelled");
        answer("cmd Steve solvatia status", "Bob");
        answer("cmd Steve solvatia confirm " + token("cmd Steve solvatia unlink"), "unlinked");
        answer("cmd Steve solvatia status", "not linked");
    }

    @Test
    void anAdminUnlinksAnotherPlayerAfterConfirming() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        link();
        String uuid = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();
        String token = token("solvatia admin unlink " + uuid + " test");
        answer("solvatia cancel", "Cancelled");
        answer("solvatia confirm " + token, "invalid or has expired");
        answer("solvatia confirm " + token("solvatia admin unlink " + uuid + " test"), "unlinked");
        answer("cmd Steve solvatia status", "not linked");
    }

    @Test
    void showsTheInviteTheBotMade() throws Exception {
        start(TOKEN);
        expect("Discord bot connected");
        String shown = answer("solvatia", "Join our Discord");
        assertTrue(Files.readString(data().resolve("config.yml")).contains(shown.substring(shown.indexOf("https://"))));
        assertFalse(shown.contains("No Discord invite"));
    }
}
