/*
 * Tests cheat checks, player reports, the link required to join, and nickname and ban sync, using
 * console lines, simulated player commands and Discord events. botYml turns on the staff log and
 * the reports channel in #general with a staff-role ping, sets nickname sync with an "[MC] "
 * prefix and ban sync as banSync names, and can switch the bot off. config applies literal from/to
 * replacements to the bundled config.yml. Both fields and config take effect only if set before
 * start or up, which write the files the plugin reads. all waits for several texts in any order.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** Cheat checks, reports, the link required to join, and nickname and ban sync, with the Discord stand-in. */
class ModerationJobsTest extends DiscordJobs {
    /**
     * These tests use "both", "minecraft-to-discord" or "discord-to-minecraft", written verbatim
     * as ban-sync.
     */
    String banSync = "both";
    boolean bot = true;

    @Override String botYml(String shipped) {
        // (?m)^ anchors at line start, so replaceFirst touches only an unindented "enabled: true"
        // and leaves indented section keys alone.
        return shipped.replaceFirst("(?m)^enabled: true", bot ? "enabled: true" : "enabled: false")
                .replace("  log-channel-id: \"\"", "  log-channel-id: \"" + DiscordStandIn.GENERAL + "\"")
                .replace("reports:\n  # Channel for player reports and a role to ping.\n  channel-id: \"\"\n  ping-role-id: \"\"",
                        "reports:\n  channel-id: \"" + DiscordStandIn.GENERAL + "\"\n  ping-role-id: \"" + DiscordStandIn.ROLE_STAFF + "\"")
                .replace("nickname-sync: false", "nickname-sync: true").replace("\"{name}\"", "\"[MC] {name}\"")
                .replace("ban-sync: \"off\"", "ban-sync: \"" + banSync + "\"");
    }

    /** Writes config.yml with the given from/to replacements before the start. */
    void config(String... changes) throws Exception {
        Files.createDirectories(data());
        try (var in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            String text = new String(in.readAllBytes());
            // Pairs are applied in order, each replacing every occurrence. An odd count throws on
            // the missing replacement.
            for (int i = 0; i < changes.length; i += 2) text = text.replace(changes[i], changes[i + 1]);
            Files.writeString(data().resolve("config.yml"), text);
        }
    }

    /** Starts and waits for the bot to be connected. */
    void up() throws Exception {
        start(TOKEN);
        expect("dd:panel:link");
    }

    /** Waits until a line containing each text is printed, in any order. */
    void all(String... texts) {
        var left = new ArrayList<>(List.of(texts));
        while (!left.isEmpty()) left.removeIf(server.await(line -> left.stream().anyMatch(line::contains), Duration.ofSeconds(20))::contains);
    }

    @Test
    void aCheatCheckFreezesNotifiesEndsAndAQuitRunsTheQuitCommands() throws Exception {
        // The quit command bans with {player} filled in, as the log line below shows.
        config("quit-commands: []", "quit-commands: [\"ban {player} left during a check\"]");
        up();
        link();
        server.run("join Alex");
        server.run("op Alex");
        // Steve lacks the permission, and the refusal carries the plugin prefix.
        answer("cmd Steve cheatcheck Alex", "[Steve] [SolvaTia] You do not have permission");
        // With the exempt permission, Alex cannot be the target even of his own command.
        server.run("perm Alex solvatia.cheatcheck.exempt true");
        answer("cmd Alex cheatcheck Alex", "Alex cannot be checked");
        server.run("cmd Alex cheatcheck Steve");
        all("[Steve] [SolvaTia] Cheat check! Staff member Alex", "[Steve] [title] Cheat check | Check your Discord messages",
                "[Steve] [sound] block.note_block.pling", "[discord DM @Bob", "[Alex] [SolvaTia] Notice sent to Steve by direct message.",
                "[discord #general", "**Alex** started a cheat check on **Steve**. Notice: direct message.");
        // While frozen, a move snaps back to 0.5 64 0.5, and an ender pearl teleport is refused
        // the same way.
        answer("move Steve 5 64 5", "[Steve] [at] world 0.5 64.0 0.5");
        answer("teleport Steve 9 64 9 ENDER_PEARL", "[Steve] [at] world 0.5 64.0 0.5");
        answer("cmd Steve spawn", "[Steve] [SolvaTia] You cannot use that during a cheat check.");
        answer("cmd Alex cheatcheck list", "In a cheat check: Steve");
        // Ending the check resets the title and frees movement, so the next move lands at 5 64 5.
        server.run("cmd Alex cheatcheck Steve end");
        all("[Alex] [SolvaTia] Cheat check on Steve ended.", "[Steve] [title reset]", "Cheat check on **Steve** by **Alex** ended");
        answer("move Steve 5 64 5", "[Steve] [at] world 5.0 64.0 5.0");
        answer("cmd Alex cheatcheck Steve", "Cheat check started for Steve");
        // Logging out during a check notifies staff, runs the quit commands and ends the check,
        // which is why the list is empty afterwards.
        server.run("quit Steve");
        all("[Alex] [SolvaTia] Steve logged out during the cheat check by Alex.", "[console] Banned Steve: left during a check",
                "**Steve** logged out during the cheat check");
        answer("cmd Alex cheatcheck list", "No cheat checks are running.");
    }

    @Test
    void frozenPlayersTurnTheirHeadUseAllowedCommandsAndOtherTeleportsButNotPearlsOrChorusFruit() throws Exception {
        up();
        server.run("join Steve");
        server.run("join Alex");
        server.run("op Alex");
        answer("cmd Alex cheatcheck Steve", "Cheat check started");
        // A head turn keeps the position but applies the yaw of 90.
        answer("move Steve 0.5 64 0.5 90 10", "[Steve] [at] world 0.5 64.0 0.5 yaw 90.0");
        // Chorus fruit teleports are refused, while COMMAND teleports go through.
        answer("teleport Steve 9 64 9 CHORUS_FRUIT", "[Steve] [at] world 0.5 64.0 0.5");
        answer("teleport Steve 9 64 9 COMMAND", "[Steve] [at] world 9.0 64.0 9.0");
        // Commands not on the allowed list get "Unknown command", while solvatia status still
        // answers.
        answer("cmd Steve minecraft:msg Alex hi", "[Steve] Unknown command");
        answer("cmd Steve solvatia status", "Your account is not linked");
        // After freeze is set to false and reloaded, moves are free and spawn is no longer
        // blocked, falling through to an unknown command.
        Files.writeString(data().resolve("config.yml"), Files.readString(data().resolve("config.yml")).replace("freeze: true", "freeze: false"));
        answer("solvatia admin reload", "Configuration reloaded");
        answer("move Steve 5 64 5", "[Steve] [at] world 5.0 64.0 5.0");
        answer("cmd Steve spawn", "[Steve] Unknown command");
    }

    @Test
    void aReportReachesStaffAndThePingedReportsChannelAndASecondOneWaits() throws Exception {
        up();
        server.run("join Steve");
        server.run("join Alex");
        server.run("op Alex");
        server.run("cmd Steve report Alex flying around");
        all("[Alex] [SolvaTia] [Report] Steve reported Alex: flying around (world 0 64 0)", "**Steve** reported **Alex**: flying around",
                "(pings @Staff)", "[Steve] [SolvaTia] Thank you, your report was sent to the staff.");
        // The cooldown is 60 seconds, and 59 is accepted because a second may pass before the
        // reply.
        assertTrue(answer("cmd Steve report Alex again", "[Steve]").matches(".*Wait (60|59) seconds before reporting again\\."));
    }

    @Test
    void reportRulesRefuseSelfAndAbsentTargetsAndNeverHoldStaffBack() throws Exception {
        up();
        server.run("join Steve");
        server.run("join Alex");
        server.run("op Alex");
        // Reporting yourself, an offline player, or giving no reason is refused. Alex, an
        // operator, may report twice in a row.
        answer("cmd Steve report Steve x", "You cannot report yourself.");
        answer("cmd Steve report Nobody x", "Player Nobody is not online.");
        answer("cmd Steve report Alex", "Usage: /report PLAYER REASON");
        answer("cmd Alex report Steve one", "report was sent");
        answer("cmd Alex report Steve two", "report was sent");
        // Refused reports start no cooldown.
        answer("cmd Steve report Alex three", "report was sent");
    }

    @Test
    void anUnlinkedPlayerIsRefusedWithACodeThatLetsThemInOnceRedeemedAndOperatorsPass() throws Exception {
        // Linking becomes required to join.
        config("require-to-join: false", "require-to-join: true");
        up();
        String refused = answer("join Carl", "[Carl] disconnected: Link your Discord account to join.");
        // The code comes on a later line to Carl than the refusal, so both are awaited separately.
        Matcher code = Pattern.compile("enter code (\\w+)").matcher(expect("[Carl] In Discord, enter code"));
        assertTrue(code.find(), refused);
        expect("[Carl] Discord: https://discord.gg/");
        server.run("discord member 8 Cleo");
        // Cleo opens the link modal from the panel and submits Carl's code, which links Carl and
        // lets him join.
        answer("discord click - 8 dd:panel:link", "modal for @Cleo");
        server.run("discord modal 8 - code=" + code.group(1));
        expect("Linked **Carl** to Cleo");
        answer("join Carl", "Carl joined the game");
        // Dave is an operator and passes unlinked because the operator bypass is left on.
        server.run("op Dave");
        answer("join Dave", "Dave joined the game");
    }

    @Test
    void withoutTheOperatorBypassOrABotEveryUnlinkedPlayerIsRefusedAsUnavailable() throws Exception {
        // Both flags are set, and the bot is off, so even an operator is refused as unavailable.
        config("require-to-join: false", "require-to-join: true", "require-bypass-ops: true", "require-bypass-ops: false");
        bot = false;
        start(TOKEN);
        server.run("op Dave");
        answer("join Dave", "[Dave] disconnected: Account linking is unavailable right now.");
    }

    @Test
    void nicknamesFollowLinksAndRenamesAndBansGoBothWays() throws Exception {
        up();
        link();
        // Linking sets the Discord nickname using the "[MC] {name}" pattern.
        assertEquals("[MC] Steve", discord.nickname("7"));
        server.run("quit Steve");
        // Rejoining under the name Steven updates the nickname.
        answer("join Steven Steve", "nickname of @Bob set to [MC] Steven");
        answer("discord ban 7", "[Steven] disconnected: You were banned on Discord.");
        answer("discord unban 7", "@Bob unbanned");
        // The pardon follows the gateway event off the main thread; the player tries again until it is in force.
        for (int i = 0; i < 1000 && !rejoin(); i++) { }
        server.run("discord member 7 Bob");
        answer("ban Steven griefing", "[discord] @Bob banned");
        assertTrue(discord.banned("7"));
        answer("join Steven Steve", "[Steven] disconnected: You are banned from this server.");
    }

    private boolean rejoin() {
        server.run("join Steven Steve");
        // Returns true when the matched line is Steven's join, which contains "[/", and false on a
        // disconnect.
        return server.await(line -> line.contains("Steven[/") || line.contains("[Steven] disconnected"), Duration.ofSeconds(20)).contains("[/");
    }

    @Test
    void eachBanSyncDirectionIsOneWay() throws Exception {
        banSync = "minecraft-to-discord";
        up();
        link();
        server.run("discord member 8 Cleo");
        answer("discord ban 7", "@Bob banned");
        // Gateway events are handled in order: once Cleo's click is answered, the ban was handled.
        answer("discord click - 8 dd:panel:account", "reply to @Cleo");
        // Steve is still linked, so the Discord ban was not carried into Minecraft.
        answer("cmd Steve solvatia status", "[Steve] [SolvaTia] Linked to Bob");
        // The server stops and the database is deleted, so the second start begins with no links
        // and reads the new banSync.
        server.stop();
        discord.close();
        discord = null;
        Files.delete(data().resolve("data.db"));
        banSync = "discord-to-minecraft";
        up();
        link();
        // The Minecraft ban kicks Steve but is not mirrored to Discord.
        answer("ban Steve griefing", "Steve left the game");
        assertFalse(discord.banned("7"));
    }
}
