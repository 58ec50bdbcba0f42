/*
 * Drives end-to-end scenarios by sending console, player and Discord commands to the running
 * server and waiting for the lines they print. Each test sets the roles, boosts and rewards
 * switches before start, and botYml writes them into the bot configuration. Then players, link and
 * unlink walk members through the in-game code and the Discord panel. Lines that may come in any
 * order are matched against a list of expected fragments, and each fragment a line contains is
 * struck off. Configuration changes during a test go through the on-disk bot.yml followed by an
 * admin reload.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;
import standin.luckperms.LuckPermsStandIn;

/** Role sync, boost rewards and first-link rewards, in the stand-in server with the LuckPerms and Discord stand-ins. */
class RoleJobsTest extends DiscordJobs {
    /**
     * Name-based UUID made from "OfflinePlayer:Steve", the form offline-mode players get. Tests
     * expect it in console lines produced by {uuid} commands and pass it to the per-player role
     * admin commands.
     */
    static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * Discord id of the VIP role. start assigns it before the server is started, and botYml writes
     * it into the single group rule, vip to VIP.
     */
    String vip;
    /**
     * Switches read by botYml. Role sync is on unless a test clears it, and boost and first-link
     * rewards are off unless a test sets them, always before calling start.
     */
    boolean roles = true, boosts, rewards;

    /**
     * Turns the shipped bot.yml text into the test configuration by exact text replacement. Each
     * pattern includes the neighbouring comment text so the right enabled key is changed. A
     * pattern that no longer matches leaves the shipped default in place without failing. Boost
     * rewards add booster by {player} and nitro by {uuid} but remove only booster, and first-link
     * rewards add the linked group.
     */
    @Override
    String botYml(String shipped) {
        return shipped.replace("LuckPerms groups.\n  enabled: false", "LuckPerms groups.\n  enabled: " + roles)
                .replace("linked-role-ids: []", "linked-role-ids: [\"" + DiscordStandIn.ROLE_MEMBER + "\"]")
                .replace("  groups: []", "  groups: [{group: vip, role-ids: [\"" + vip + "\"]}]")
                .replace("{uuid}.\n  enabled: false\n  commands: []\n  # Run when the boost ends.\n  remove-commands: []",
                        "{uuid}.\n  enabled: " + boosts + "\n  commands: [\"lp user {player} parent add booster\", \"lp user {uuid} parent add nitro\"]"
                        + "\n  remove-commands: [\"lp user {player} parent remove booster\"]")
                .replace("first time; use {player} or {uuid}.\n  enabled: false\n  commands: []",
                        "first time; use {player} or {uuid}.\n  enabled: " + rewards + "\n  commands: [\"lp user {player} parent add linked\"]")
                .replace("  minecraft: false\n  discord: false", "  minecraft: true\n  discord: true")
                .replace("Minecraft chat.\n  channel-id: \"\"", "Minecraft chat.\n  channel-id: \"" + DiscordStandIn.GENERAL + "\"");
    }

    /** Discord with a VIP role, the server with the bot connected and its panel sent, then LuckPerms if asked. */
    void start(boolean luckPerms) throws Exception {
        // Discord comes up first and the VIP role is created before the server starts. The server
        // counts as ready only once the panel with the dd:panel:link button has appeared.
        discord = DiscordStandIn.start(TOKEN);
        vip = discord.addRole("VIP");
        start(TOKEN);
        expect("dd:panel:link");
        // Loading LuckPerms last lets a test check the status while LuckPerms is still absent.
        if (luckPerms) LuckPermsStandIn.load(server);
    }

    /** The online player links to the member through the panel; the other lines may come in any order. */
    void link(String player, String member, String name, String... more) {
        // Takes the code from the line the link command answers with; \\w+ stops at the first
        // non-word character after the code.
        Matcher code = Pattern.compile("link code is (\\w+)").matcher(answer("cmd " + player + " solvatia link", "link code is"));
        assertTrue(code.find());
        // Clicking the panel button as the member opens a modal, and submitting the code through
        // it completes the link.
        answer("discord click - " + member + " dd:panel:link", "modal for @" + name);
        server.run("discord modal " + member + " - code=" + code.group(1));
        List<String> left = new ArrayList<>(List.of(more));
        // The link confirmation is expected along with the caller's extra fragments. Each awaited
        // line removes every fragment it contains, so one line may settle several and order does
        // not matter. Each wait is bounded by 20 seconds.
        left.add("Linked **" + player + "** to " + name);
        while (!left.isEmpty()) left.removeIf(server.await(line -> left.stream().anyMatch(line::contains), Duration.ofSeconds(20))::contains);
    }

    void unlink(String player) {
        // Unlinking takes two commands: the first yields a confirmation token, which the confirm
        // command must send back.
        answer("cmd " + player + " solvatia confirm " + token("cmd " + player + " solvatia unlink"), "[" + player + "] [SolvaTia] Account unlinked");
    }

    /**
     * Arguments come in triples of player name, member id and member name. Each player joins and
     * the member is registered. A length not divisible by three throws
     * ArrayIndexOutOfBoundsException.
     */
    void players(String... nameAndMember) {
        for (int i = 0; i < nameAndMember.length; i += 3) {
            server.run("join " + nameAndMember[i]);
            server.run("discord member " + nameAndMember[i + 1] + " " + nameAndMember[i + 2]);
        }
    }

    void botYml(String from, String to) throws Exception {
        // Edits bot.yml in the data folder on disk and reloads, so the change takes effect during
        // the test. If the from text is absent, the file stays as it was.
        Files.writeString(data().resolve("bot.yml"), Files.readString(data().resolve("bot.yml")).replace(from, to));
        answer("solvatia admin reload", "Configuration reloaded");
    }

    String cleanupToken() {
        // The preview's answer carries the token in a "confirm <token> within" phrase; \\S+ takes
        // it up to the next space.
        Matcher token = Pattern.compile("confirm (\\S+) within").matcher(answer("solvatia admin roles cleanup preview", "cleanup confirm"));
        assertTrue(token.find());
        return token.group(1);
    }

    @Test
    void groupRolesFollowLuckPermsTheLinkAndHandChanges() throws Exception {
        // Steve gets the vip group before linking, so the link itself brings both the linked role
        // Member and the group role VIP.
        start(true);
        answer("lp user Steve parent add vip", "Steve now inherits vip");
        players("Steve", "7", "Bob");
        link("Steve", "7", "Bob", "role Member added to @Bob", "role VIP added to @Bob");
        answer("lp user Steve parent remove vip", "role VIP removed from @Bob");
        // A VIP role given by hand while the group is missing is taken away again by the sync.
        answer("discord give 7 VIP", "role VIP added to @Bob");
        expect("role VIP removed from @Bob");
        answer("lp user Steve parent add vip", "role VIP added to @Bob");
        // Unlinking removes both managed roles, and the loop below accepts the two removals in
        // either order.
        unlink("Steve");
        List<String> left = new ArrayList<>(List.of("role Member removed from @Bob", "role VIP removed from @Bob"));
        while (!left.isEmpty()) left.removeIf(expect("removed from @Bob")::contains);
    }

    @Test
    void adminRoleCommandsAnswerAndCleanupRunsOnlyWhileSyncIsOff() throws Exception {
        // Started without LuckPerms so that status first reports it unavailable.
        start(false);
        answer("solvatia admin roles status", "LuckPerms unavailable");
        LuckPermsStandIn.load(server);
        answer("solvatia admin roles status", "LuckPerms available");
        players("Steve", "7", "Bob");
        link("Steve", "7", "Bob", "role Member added to @Bob");
        // The link already synced Bob's roles, so the preview for Steve's UUID has nothing to add
        // or remove.
        answer("solvatia admin roles preview " + STEVE, "Add: . Remove: . Unknown roles: no");
        answer("solvatia admin roles sync " + STEVE, "Role sync started");
        answer("solvatia admin roles sync all", "Role sync started");
        answer("solvatia admin roles status", "Role sync: enabled; LuckPerms available");
        // While role sync is enabled, even a freshly issued cleanup token is refused, so cleanup
        // cannot run alongside sync.
        answer("solvatia admin roles cleanup confirm " + cleanupToken(), "invalid or has expired");
        // Sync is switched off through the file and a reload. After that, sync all is refused and
        // cleanup is allowed.
        botYml("LuckPerms groups.\n  enabled: true", "LuckPerms groups.\n  enabled: false");
        answer("solvatia admin roles sync all", "Role sync is disabled");
        String token = cleanupToken();
        // A token with an extra leading character is refused; the exact token starts the run that
        // takes Member away.
        answer("solvatia admin roles cleanup confirm x" + token, "invalid or has expired");
        answer("solvatia admin roles cleanup confirm " + token, "Role sync started");
        expect("role Member removed from @Bob");
    }

    @Test
    void boostRewardsRunOnceAreRemovedKeepTheCooldownAndWaitForTheLink() throws Exception {
        // Only boost rewards are on, so no role lines mix with the console lines being awaited.
        roles = false;
        boosts = true;
        start(true);
        players("Steve", "7", "Bob", "Alex", "8", "Carol");
        link("Steve", "7", "Bob");
        // The first boost runs both reward commands, with {player} as Steve and {uuid} as STEVE,
        // accepted in either order.
        server.run("discord boost 7 on");
        List<String> left = new ArrayList<>(List.of("[console] Steve now inherits booster", "[console] " + STEVE + " now inherits nitro"));
        while (!left.isEmpty()) left.removeIf(expect("now inherits")::contains);
        // Ending the boost runs only the remove command, so nitro stays.
        answer("discord boost 7 off", "[console] Steve no longer inherits booster");
        server.run("discord boost 7 on");
        // Carol boosts before Alex is linked. Only the announcement appears, and the reward comes
        // with the link that follows.
        answer("discord boost 8 on", "@Carol boosts the server");
        link("Alex", "8", "Carol", "[console] Alex now inherits booster");
        // Boosts are looked at in turn: Bob's second boost came before Carol's link, inside the cooldown.
        answer("lp user Steve parent remove booster", "Steve does not inherit booster");
    }

    @Test
    void theFirstLinkIsRewardedOnceAndWelcomed() throws Exception {
        // Rewards start off, so the first link shows only the Discord welcome and the in-game
        // broadcast to the other online player.
        roles = false;
        start(true);
        players("Steve", "7", "Bob", "Alex", "8", "Carol", "Dave", "9", "Erin");
        link("Steve", "7", "Bob", "Welcome, **Steve**! Bob has linked their Minecraft account.",
                "[Alex] [SolvaTia] Steve linked their Discord account Bob. Welcome!");
        unlink("Steve");
        // Rewards are switched on only after Steve's first link, so that link never earns one.
        botYml("first time; use {player} or {uuid}.\n  enabled: false", "first time; use {player} or {uuid}.\n  enabled: true");
        link("Alex", "8", "Carol", "[console] Alex now inherits linked");
        unlink("Alex");
        // The group is taken off by hand, so a second reward for Alex would show up in the checks
        // at the end.
        answer("lp user Alex parent remove linked", "Alex no longer inherits linked");
        answer("solvatia admin reload", "Configuration reloaded"); // and the code cooldowns are over
        link("Alex", "8", "Carol");
        link("Steve", "7", "Bob");
        // Rewards run in turn, so Dave's shows that neither relink nor the link from before the rewards earned one.
        link("Dave", "9", "Erin", "[console] Dave now inherits linked");
        answer("lp user Alex parent remove linked", "Alex does not inherit linked");
        answer("lp user Steve parent remove linked", "Steve does not inherit linked");
    }
}
