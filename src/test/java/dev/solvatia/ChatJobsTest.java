/*
 * Runs the chat bridge, staff chat and Discord console through the whole plug-in, driving both
 * sides with console lines and checking what they print. Each test places its bot.yml edits in
 * edit before calling the inherited start, because DiscordJobs.start writes bot.yml once, before
 * the server loads. Most tests end with expectNone, which waits for a last marker and fails on any
 * forbidden line printed before it. Because posts arrive in order, the marker arriving alone shows
 * that the earlier messages were dropped.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** The chat bridge, staff chat and Discord console jobs, with the loopback Discord stand-in. */
class ChatJobsTest extends DiscordJobs {
    /**
     * Matches the end of the chat section's comment and its empty channel-id line in bot.yml. If
     * the shipped text ever differs, String.replace leaves the file unchanged and the chat channel
     * stays unset.
     */
    static final String CHAT = "Minecraft chat.\n  channel-id: \"\"";
    /**
     * The identity by default, so botYml returns the text unchanged unless a test sets it.
     */
    UnaryOperator<String> edit = UnaryOperator.identity();

    /**
     * Receives the text after DiscordJobs.start has already set the token, guild and first
     * channel-id, so a test's edits see those values in place.
     */
    @Override String botYml(String shipped) { return edit.apply(shipped); }

    /**
     * Stores the edits before start(TOKEN) so the hook applies them. It then waits for the
     * connection, so the commands that follow reach a connected bot.
     */
    void start(UnaryOperator<String> edits) throws Exception {
        edit = edits;
        start(TOKEN);
        expect("Discord bot connected");
    }

    /**
     * For example, with channel "42" the line channel-id: "" under the chat comment becomes
     * channel-id: "42".
     */
    static UnaryOperator<String> chatIn(String channel) {
        return yml -> yml.replace(CHAT, CHAT.replace("\"\"", "\"" + channel + "\""));
    }

    /** Waits for the text; no line containing a forbidden text may be printed before it. */
    String expectNone(String text, String... forbidden) {
        // The predicate runs on each printed line until one contains text, and returns that line.
        // A forbidden line throws at once, even if it also contains text, so the marker must
        // arrive clean.
        return server.await(line -> {
            for (String bad : forbidden) assertFalse(line.contains(bad), line);
            return line.contains(text);
        }, Duration.ofSeconds(20));
    }

    @Test
    void playerChatAndEventsReachTheChatChannelAsTheSettingsSay() throws Exception {
        // Blocks the word secret and switches on the head, first-join and advancement sections,
        // which are off in the shipped file.
        start(yml -> yml.replace("blocked-words: []", "blocked-words: [secret]")
                .replace("head.\n    enabled: false", "head.\n    enabled: true")
                .replace("first-join:\n      enabled: false", "first-join:\n      enabled: true")
                .replace("advancement:\n      enabled: false", "advancement:\n      enabled: true"));
        // Sets the chat channel by admin command instead of by bot.yml.
        answer("solvatia admin chat channel " + DiscordStandIn.GENERAL, "Channel set");
        server.run("join Steve");
        // The first-join post carries the name in bold, the name in parentheses and a colour.
        expect("**Steve** joined for the first time! (Steve) [#55FFFF]");
        server.run("chat Steve my secret plan");
        server.run("chat Steve hello all");
        // The blocked message was queued first, so it would be the first one sent.
        assertTrue(expect("[discord #general webhook").endsWith("<Steve> hello all"));
        answer("death Steve Zombie", "Steve was slain by Zombie (Steve) [#FF5555]");
        answer("advancement Steve Stone Age", "made the advancement **Stone Age**. (Steve) [#FFAA00]");
        // Steve is vanished before quitting, so his leave must not be posted; Alex's join arriving
        // with no "left the server" before it proves this.
        server.run("meta Steve vanished true");
        server.run("quit Steve");
        server.run("join Alex");
        expectNone("**Alex** joined", "left the server");
    }

    @Test
    void membersReachPlayersWhoMayReceiveUntilADirectionIsTurnedOff() throws Exception {
        // andThen returns a Function, so ::apply adapts the chained edits back to a UnaryOperator.
        start(chatIn(DiscordStandIn.GENERAL).andThen(yml -> yml.replace("blocked-words: []", "blocked-words: [secret]")
                .replace("attachments: false", "attachments: true"))::apply);
        server.run("join Steve");
        server.run("join Alex");
        // Alex loses the receive permission and must never get a Discord line.
        server.run("perm Alex solvatia.chat.receive false");
        server.run("discord member 7 Bob");
        // A player gets Discord chat once their chat preference has loaded.
        ((SolvaTia) org.bukkit.Bukkit.getPluginManager().getPlugin("SolvaTia")).chat()
                .preference(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes())).get(20, java.util.concurrent.TimeUnit.SECONDS);
        // say returns the posted message as JSON; its id becomes the reply target below.
        String hi = discord.say("general", "7", "hi there").path("id").asText();
        expect("[Steve] [Discord] Bob: hi there");
        server.run("discord say general 7 reply:" + hi + " look file:cat.png");
        // A reply is shown with ↪ and the replied-to author, and an attachment as [image].
        expect("[Steve] [Discord] Bob: \u21aa Bob \u2014 look [image]");
        // The bot's own post of Steve's chat comes back from Discord and is not relayed.
        answer("chat Steve ping", "**Steve**: ping");
        server.run("discord say panel 7 elsewhere");
        server.run("discord say general 7 a secret");
        server.run("discord say general 7 last");
        // Proves that posts in another channel, posts with a blocked word and the bot's own echo
        // are all dropped, and that Alex gets nothing.
        expectNone("[Steve] [Discord] Bob: last", "[Alex] [Discord]", "Bob: elsewhere", "Bob: a secret", "[Discord] SolvaTia");
        // Turns off both directions by editing the file on disk, so the reload below has to pick
        // the change up.
        Files.writeString(data().resolve("bot.yml"), Files.readString(data().resolve("bot.yml"))
                .replace("discord-to-minecraft: true", "discord-to-minecraft: false")
                .replace("minecraft-to-discord: true", "minecraft-to-discord: false"));
        server.run("solvatia admin reload");
        // The reload also reconnects the bot, and the two lines can print in either order.
        expectAll("Configuration reloaded", "Discord bot connected");
        server.run("chat Steve unheard");
        server.run("discord say general 7 unread");
        // The click is handled after the message: once it is answered, the message was dropped.
        server.run("discord click - 7 dd:panel:account");
        expectNone("reply to @Bob", "Bob: unread", "**Steve**: unheard");
    }

    @Test
    void aPlayerHidesDiscordChatAcrossARestartAndAdminsTurnDirectionsAtOnce() throws Exception {
        start(chatIn(DiscordStandIn.GENERAL));
        server.run("join Steve");
        server.run("discord member 7 Bob");
        answer("cmd Steve solvatia chat off", "Discord chat is now hidden from you.");
        // Stops and restarts on the same folder while discord stays set, so the hidden preference
        // must survive in the plug-in's storage.
        server.stop();
        start(chatIn(DiscordStandIn.GENERAL));
        server.run("join Steve");
        answer("cmd Steve solvatia chat off", "Discord chat is already hidden from you.");
        server.run("discord say general 7 hidden");
        answer("cmd Steve solvatia chat on", "Discord chat is now shown to you.");
        server.run("discord say general 7 shown");
        expectNone("[Steve] [Discord] Bob: shown", "Bob: hidden");
        // These admin commands write to bot.yml, which the check on the file below confirms.
        answer("solvatia admin chat discord-minecraft off", "Chat Discord \u2192 Minecraft disabled.");
        answer("solvatia admin chat minecraft-discord off", "Chat Minecraft \u2192 Discord disabled.");
        assertTrue(Files.readString(data().resolve("bot.yml")).contains("discord-to-minecraft: false"));
        server.run("chat Steve unheard");
        server.run("discord say general 7 dropped");
        // The click's answer orders this step after the dropped message and the unheard chat.
        answer("discord click - 7 dd:panel:account", "reply to @Bob");
        answer("solvatia admin chat both on", "Chat Discord \u2194 Minecraft enabled.");
        // A second "both on" reports that it is already on instead of changing anything.
        answer("solvatia admin chat both on", "is already on.");
        server.run("discord say general 7 again");
        expectNone("[Steve] [Discord] Bob: again", "Bob: dropped", "**Steve**: unheard");
    }

    @Test
    void staffChatReachesStaffInGameAndOnDiscord() throws Exception {
        // Enables the staff chat section and points its channel at general.
        start(yml -> yml.replace("own channel.\n  enabled: false\n  channel-id: \"\"",
                "own channel.\n  enabled: true\n  channel-id: \"" + DiscordStandIn.GENERAL + "\""));
        server.run("join Steve");
        server.run("join Alex");
        // Only Steve holds the staffchat permission, so only he should see staff lines.
        server.run("perm Steve solvatia.staffchat true");
        server.run("cmd Steve staffchat hello staff");
        expect("[Steve] [SolvaTia] [Staff] Steve: hello staff");
        expect("**Steve**: hello staff");
        answer("cmd Alex staffchat hi", "[Alex] [SolvaTia] You do not have permission");
        server.run("discord member 7 Bob");
        server.run("discord say general 7 hey");
        // Bob's Discord post reaches Steve, not Alex, and the bot's own echo of the staff message
        // is not relayed back.
        expectNone("[Steve] [SolvaTia] [Staff] Bob: hey", "[Alex] [SolvaTia] [Staff]", "[Staff] SolvaTia");
    }

    @Test
    void theConsoleChannelRelaysRedactedLogsAndRunsCommandsOfAuthorizedMembers() throws Exception {
        // A public channel that the bot knows from the start.
        discord = DiscordStandIn.start(TOKEN);
        // Added before start so the bot sees it on connecting; start keeps this discord because it
        // is not null.
        String town = discord.addChannel("town", false);
        start(yml -> yml.replace("blocked-commands: []", "blocked-commands: [staffchat]"));
        // A public channel is refused as the console channel.
        answer("solvatia admin console channel " + town, "must be private");
        answer("solvatia admin console channel " + DiscordStandIn.CONSOLE, "Channel set");
        answer("solvatia admin console enable", "Saved");
        server.run("join Steve");
        server.run("chat Steve my token is " + TOKEN + " and my code ABCDEF2");
        String relayed = expect("<Steve> my token is [");
        // The relayed log line must hide both the bot token and the code.
        assertFalse(relayed.contains(TOKEN) || relayed.contains("ABCDEF2"), relayed);
        server.run("discord say console Owner solvatia admin status");
        expect("[INFO] Bot connected");
        // A command that answers from the plug-in's worker comes back too (one line per member each 2 s).
        Thread.sleep(2000);
        server.run("discord say console Owner solvatia admin reload");
        expect("[INFO] [SolvaTia] Configuration reloaded.");
        // Takes the first file in the audit folder and checks that the command's arguments were
        // logged as omitted.
        var audit = Files.list(data().resolve("audit")).findFirst().orElseThrow();
        assertTrue(Files.readString(audit).contains("root=solvatia args=omitted authority=administrator"));
        server.run("discord member 7 Bob");
        // Bob has no admin rights or allowed role, so he is refused.
        answer("discord say console 7 solvatia admin status", "Console access denied");
        server.run("discord member 9 Ann " + DiscordStandIn.ROLE_BOT);
        server.run("discord say console 9 staffchat hello");
        // Polls the audit file every 50 ms for up to 20 seconds until the staffchat command,
        // listed in blocked-commands, is audited as blocked.
        for (long end = System.nanoTime() + 20_000_000_000L; !Files.readString(audit).contains("result=blocked"); Thread.sleep(50))
            assertTrue(System.nanoTime() < end, "no blocked command audited");
        server.run("solvatia admin console commands disable");
        expectAll("Saved", "Discord bot connected");
        // Counts the accepted commands once commands are disabled; the click below acts as a
        // barrier, after which the count must be unchanged.
        long accepted = Files.readString(audit).lines().filter(line -> line.contains("console-accepted")).count();
        server.run("discord say console Owner solvatia admin status");
        answer("discord click - Owner dd:panel:account", "reply to @Owner");
        assertTrue(Files.readString(audit).lines().filter(line -> line.contains("console-accepted")).count() == accepted);
    }

    @Test
    void aFirstConnectionSavesItsInviteWithoutDroppingChatOrTheStartupNotice() throws Exception {
        // Assigns edit directly and does not wait for the connection before joining and chatting.
        // Chat sent while the bot is still connecting must still arrive, together with the startup
        // notice.
        edit = yml -> chatIn(DiscordStandIn.GENERAL).apply(yml)
                .replace("startup: false\n  channel-id: \"\"", "startup: true\n  channel-id: \"" + DiscordStandIn.GENERAL + "\"");
        start(TOKEN);
        server.run("join alice");
        expect("Discord bot connected");
        for (String word : List.of("one", "two", "three")) server.run("chat alice " + word);
        expectAll("alice**: one", "alice**: two", "alice**: three", "is online.");
        // The first connection writes an invite link into config.yml.
        assertTrue(Files.readString(data().resolve("config.yml")).contains("invite-url: https://discord.gg/"));
    }

    @Test
    void stoppingTellsTheChatChannelBeforeTheBotDisconnects() throws Exception {
        start(chatIn(DiscordStandIn.GENERAL));
        server.stop();
        // drain returns every line printed so far, so the stop notice's position can be compared
        // with the disconnect's.
        List<String> lines = server.drain();
        int notice = lines.indexOf(lines.stream().filter(line -> line.endsWith("The server is stopping.")).findFirst().orElseThrow());
        assertTrue(notice < lines.indexOf(lines.stream().filter(line -> line.contains("bot disconnected")).findFirst().orElseThrow()));
    }
}
