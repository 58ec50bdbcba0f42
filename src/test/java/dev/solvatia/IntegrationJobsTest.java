/*
 * Tests scheduled and startup notices, plugin event logs, placeholders and the API example against
 * the plugin with Discord connected. launch copies the requested plug-in jars and writes
 * config.yml with scheduled notices on, the schedules field and a vote template, then starts.
 * Tests that need exact timing then replace the plugin's private clock with a Moved clock and step
 * it forward. see and seeAll append every line they read to seen, so count and the later negative
 * checks cover only lines already consumed, plus any added from drain. startup and schedules must
 * be set before launch.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** Notices, plugin logs, placeholders and the public API's example, with the stand-in plug-ins and Discord. */
class IntegrationJobsTest extends DiscordJobs {
    /** A stopped clock the test moves on, so that schedules fall due exactly when the test says. */
    static final class Moved extends Clock {
        /**
         * Taken once when the clock is made; instant returns base plus by, so time stands still
         * until the test sets by.
         */
        final Instant base = Instant.now();
        /**
         * The test thread writes it while the plugin's timer reads it, so volatile makes each step
         * visible there.
         */
        volatile Duration by = Duration.ZERO;
        @Override public ZoneId getZone() { return ZoneOffset.UTC; }
        @Override public Clock withZone(ZoneId zone) { return this; }
        @Override public Instant instant() { return base.plus(by); }
    }

    /**
     * Written into bot.yml's startup key by botYml.
     */
    boolean startup;
    /**
     * A YAML flow list placed verbatim after "schedules:" in config.yml.
     */
    String schedules = "[]";
    final List<String> seen = new ArrayList<>();

    /** Logs and notices go to #general; claim trust logs are switched off. */
    @Override String botYml(String shipped) {
        // '.' does not cross newlines, so the regex allows exactly one line between "plugin-logs:"
        // and its channel-id, and it sets #general there. The last replace turns the startup
        // notice on or off and points its channel at #general too.
        return shipped.replaceFirst("(plugin-logs:\n.*\n  channel-id: )\"\"", "$1\"" + DiscordStandIn.GENERAL + "\"")
                .replace("    trust: true", "    trust: false")
                .replace("  startup: false\n  channel-id: \"\"", "  startup: " + startup + "\n  channel-id: \"" + DiscordStandIn.GENERAL + "\"");
    }

    /** Starts with the named stand-in plug-ins (their jars from the stand-ins' build) and the schedules. */
    void launch(String... plugins) throws Exception {
        Files.createDirectories(data());
        for (String name : plugins) Files.copy(Path.of("stubs/target/stubs-1.0.0-" + name + ".jar"), dir.resolve("plugins/" + name + ".jar"));
        try (var in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // Literal edits of the bundled config: scheduled notices on, the schedules list, and
            // "vote" inserted as the first entry under templates. Each edit needs its exact text
            // in the bundle.
            Files.writeString(data().resolve("config.yml"), new String(in.readAllBytes()).replace("  scheduled: false", "  scheduled: true")
                    .replace("  schedules: []", "  schedules: " + schedules).replace("  templates:\n", "  templates:\n    vote: \"Vote for us!\"\n"));
        }
        start(TOKEN);
    }

    /** Stops the plug-in's clock and returns it. */
    Moved clock() throws Exception {
        var clock = new Moved();
        // Needs the plugin loaded, so it runs after launch. getPlugin would return null earlier,
        // and setting an instance field on null throws.
        var field = SolvaTia.class.getDeclaredField("clock");
        field.setAccessible(true);
        field.set(Bukkit.getPluginManager().getPlugin("SolvaTia"), clock);
        return clock;
    }

    /** Waits for a printed line containing the text, keeping every line passed on the way. */
    String see(String text) {
        // ArrayList.add always returns true, so every line the predicate sees is recorded before
        // its text is checked.
        return server.await(line -> seen.add(line) && line.contains(text), Duration.ofSeconds(20));
    }

    /** Waits until the notices' once-a-second timer, and what it queued for the next tick, have run at least once more. */
    void aSecond() {
        var done = new CompletableFuture<Void>();
        // The task runs 25 ticks later on the server thread. At 20 ticks a second that is just
        // over a second, enough for another pass of the once-a-second timer and the tick after it.
        server.sync(() -> server.getScheduler().runTaskLater(Bukkit.getPluginManager().getPlugin("SolvaTia"), () -> done.complete(null), 25));
        done.join();
    }

    /** Waits for lines matching each pattern, in any order. */
    void seeAll(String... patterns) {
        var left = new ArrayList<>(List.of(patterns));
        while (!left.isEmpty()) {
            // Each await returns one line that matches any remaining pattern. removeIf then drops
            // every pattern that line matches, so one line can satisfy several. Patterns are
            // recompiled on each check.
            String line = server.await(printed -> seen.add(printed) && left.stream().anyMatch(p -> Pattern.compile(p).matcher(printed).find()),
                    Duration.ofSeconds(20));
            left.removeIf(p -> Pattern.compile(p).matcher(line).find());
        }
    }

    /**
     * Counts only lines already in seen.
     */
    long count(String text) { return seen.stream().filter(line -> line.contains(text)).count(); }

    @Test
    void postsTheStartupNoticeOnceAndAScheduledNoticeAtItsInterval() throws Exception {
        startup = true;
        // The restart template goes to both targets every five minutes.
        schedules = "[{template: restart, target: both, interval-minutes: 5}]";
        launch();
        Moved clock = clock();
        server.run("join Steve");
        assertTrue(see("is online.").matches("\\[discord #general \\d+] \\*\\*Minecraft Server\\*\\* is online\\. \\[#55AA55]"));
        for (int round = 1; round <= 2; round++) {
            // Rounds set the clock to 5 and then 10 minutes, and each round needs the notice both
            // in Steve's chat and in #general.
            clock.by = Duration.ofMinutes(5L * round);
            seeAll("^\\[Steve] .*\\[Notice] The server will restart shortly\\.$", "^\\[discord #general \\d+] The server will restart shortly\\. \\[#5865F2]$");
        }
        // Moving the clock on does not repeat the startup notice.
        assertEquals(1, count("is online."));
    }

    @Test
    void scheduledNoticesKeepTheirTargetAreSpacedAndSkipWhenLate() throws Exception {
        schedules = "[{template: vote, target: minecraft, interval-minutes: 5}, {template: maintenance, target: discord, interval-minutes: 5}]";
        launch();
        Moved clock = clock();
        server.run("join Steve");
        see("connected as SolvaTia");
        // Waits for a timer pass on the stopped clock before moving it.
        aSecond();
        // Both fall due together: the first goes now, the other one second later.
        clock.by = Duration.ofMinutes(5);
        see("[Steve] [SolvaTia] [Notice] Vote for us!");
        // 301 seconds is 5 minutes plus one second, the spacing given to the second notice.
        clock.by = Duration.ofSeconds(301);
        see("] Maintenance will begin shortly.");
        // A minute late: skipped, and due again a period later.
        clock.by = Duration.ofMinutes(11);
        aSecond();
        seen.addAll(server.drain());
        assertEquals(1, count("Vote for us!"));
        // 16 minutes is one period after the skip at 11, so the vote notice comes again.
        clock.by = Duration.ofMinutes(16);
        see("[Steve] [SolvaTia] [Notice] Vote for us!");
        assertEquals(2, count("Vote for us!"));
        assertEquals(1, count("Maintenance"));
        // Each notice kept its target: vote never reached Discord, and maintenance never reached
        // Steve.
        assertFalse(seen.stream().anyMatch(line -> line.startsWith("[discord") && line.contains("Vote")
                || line.startsWith("[Steve]") && line.contains("Maintenance")));
    }

    @Test
    void logsEachEnabledDyEventAndNotTheKindsSwitchedOff() throws Exception {
        launch("DyClaim", "DyHomes", "DyRTP");
        server.run("join Steve");
        server.run("join Alex");
        see("connected as SolvaTia");
        // Switched off: claim trust (in bot.yml) and home teleports (off unless switched on).
        server.run("dyclaim trust Steve 3 -1 Alex");
        server.run("dyhomes teleport Steve home base");
        // Each pair is a command and the log text it must produce. The claim arguments 3 -1 show
        // as 48, -16 (sixteen times each), and the warp's -0.5 and 10.2 round down to -1 and 10.
        for (String[] kind : new String[][] {{"dyclaim create Steve 3 -1", "**Steve** created a claim at world 48, -16."},
                {"dyclaim transfer Steve 3 -1 Alex", "went from **Steve** to **Alex**."},
                {"dyhomes warp move spawn Steve -0.5 64 10.2", "**Steve** moved warp **spawn** to world -1 64 10."},
                {"dyhomes public Steve base", "Home **base** of **Steve** is now public."},
                {"dyrtp Steve 100 70 -200", "**Steve** teleported randomly to world 100 70 -200."}}) {
            server.run(kind[0]);
            see(kind[1]);
        }
        assertFalse(seen.stream().anyMatch(line -> line.contains("trusted") || line.contains("teleported to home")));
    }

    @Test
    void placeholdersAnswerForLinkedAndUnlinkedPlayers() throws Exception {
        launch("PlaceholderAPI");
        see("dd:panel:link");
        link();
        server.run("join Alex");
        // Three known placeholders and one unknown one, which must be left as written.
        String line = "%solvatia_linked% [%solvatia_discord_name%] %solvatia_bot_connected% %solvatia_other%";
        // Steve, linked to Bob, gives true and Bob. Alex gives false and an empty name. Both see
        // the bot as connected.
        assertEquals("[console] true [Bob] true %solvatia_other%", answer("papi Steve " + line, "[console]"));
        assertEquals("[console] false [] true %solvatia_other%", answer("papi Alex " + line, "[console]"));
    }

    @Test
    void theApiExamplePrintsLinkedAccounts() throws Exception {
        launch();
        // Loads the example plug-in from its compiled classes and its plugin.yml. The parent is
        // the test's class loader, so the example can see the plugin's API.
        server.load(new URLClassLoader(new URL[] {Path.of("target/example/").toUri().toURL()}, getClass().getClassLoader()),
                Files.newInputStream(Path.of("example/plugin.yml")));
        see("dd:panel:link");
        link();
        server.run("join Alex");
        String steve = answer("linkedaccount Steve", "[console]");
        assertTrue(steve.matches("\\[console] Optional\\[Account\\[minecraftId=[-0-9a-f]{36}, minecraftName=Steve, discordId="
                + "100000000000000507, discordName=Bob, linkedAt=.*]]"), steve);
        // The account is looked up again by its minecraftId and by its discordId, and both must
        // return the same line. Alex and 100000000000000508 have no link, so they give
        // Optional.empty.
        String uuid = steve.replaceFirst(".*minecraftId=([-0-9a-f]{36}).*", "$1");
        assertEquals(steve, answer("linkedaccount " + uuid, "[console]"));
        assertEquals(steve, answer("linkedaccount 100000000000000507", "[console]"));
        assertEquals("[console] Optional.empty", answer("linkedaccount Alex", "[console]"));
        assertEquals("[console] Optional.empty", answer("linkedaccount 100000000000000508", "[console]"));
    }
}
