/*
 * Runs the plugin's Discord features end to end, driving them through console commands, in-game
 * commands sent with "cmd", and simulated Discord member clicks and modals. Then it checks the
 * printed replies and the files in the data folder. Each test starts with a bot token and, where
 * it needs a ready bot, first waits for the panel's link button id. Confirm and cancel steps take
 * their id from token(...), so each of those flows asks for a fresh one.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** The Discord jobs, run in the stand-in server with the loopback Discord stand-in. */
class BotJobsTest extends DiscordJobs {
    @Test
    void connectsAndIsStoppedStartedAndRestartedByCommands() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        answer("solvatia admin status", "Bot connected");
        answer("solvatia admin bot disable", "Bot disabled");
        answer("solvatia admin status", "Bot disabled");
        server.run("solvatia admin bot enable");
        expectAll("Bot enabled", "Discord bot connected");
        server.run("solvatia admin bot restart");
        expectAll("restarted", "Discord bot connected");
        // The guild command is refused here, yet bot.yml must still hold the guild the bot already
        // uses.
        answer("solvatia admin bot guild 123456789012345678", "The Discord bot is not available");
        assertTrue(Files.readString(data().resolve("bot.yml")).contains(DiscordStandIn.GUILD));
        server.run("solvatia admin bot language de");
        // Switching the language is expected to save, reconnect and post the panel again with
        // German text.
        expectAll("Gespeichert", "Discord bot connected", "Konto verknüpfen");
        assertTrue(Files.readString(data().resolve("bot.yml")).contains("language: de"));
    }

    @Test
    void aWrongTokenIsReportedOnTheConsoleAndToAdmins() throws Exception {
        // The Discord side refuses this token; the failure must reach the console and the operator
        // Alex, whose name appears as "[Alex]".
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
        // Refreshing must edit the existing panel, leaving exactly one message in the panel
        // channel.
        assertEquals(1, discord.messages(DiscordStandIn.PANEL).size());
        answer("solvatia admin panel disable", "Panel disabled");
        answer("solvatia admin panel enable", "Panel enabled");
        // An id with no matching channel is refused before a real channel is accepted.
        answer("solvatia admin panel channel 100000000000000999", "channel does not exist");
        answer("solvatia admin panel channel " + DiscordStandIn.GENERAL, "[discord #general");
        expect("Channel set");
        // With the stored message id lost, the old panel in #panel is found again by its marker.
        server.stop();
        Files.delete(data().resolve("data.db"));
        start(TOKEN);
        expect("[discord #panel edit");
        answer("solvatia admin panel send", "Panel sent");
        // Sending after the restart must reuse the rediscovered message rather than post a second
        // one.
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
        // A code that was never issued gets the same answer as an expired one.
        answer("discord modal 8 - code=ABCDEF", "Invalid or expired code");
    }

    @Test
    void theAccountAndUnlinkButtonsShowAndRemoveTheLink() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
        link();
        assertTrue(answer("discord click - 7 dd:panel:account", "reply to @Bob").contains("Steve"));
        // Each unlink click yields its own token, so cancel and confirm each get a freshly
        // requested one.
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
        // This token is thrown away; after cancelling, a new unlink request supplies the token
        // that is confirmed.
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
        // Steve's offline-mode UUID, built the usual way from the bytes of "OfflinePlayer:"
        // followed by the name.
        String uuid = java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();
        String token = token("solvatia admin unlink " + uuid + " test");
        answer("solvatia cancel", "Cancelled");
        // Once cancelled, the earlier token no longer confirms anything.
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
