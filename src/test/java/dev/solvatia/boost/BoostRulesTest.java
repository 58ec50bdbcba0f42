/*
 * Checks the boost reward bookkeeping of BoostBridge against a BoostStore in a temporary folder.
 * The host answers from mutable fields. Each test changes now, boosting, link or delivered, calls
 * reconcile for the single member BOB and compares the commands dispatched. The clock reads now on
 * every call, so reassigning it moves time for the bridge.
 */
package dev.solvatia.boost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Boost receipts: one reward per boost, removal when it ends or the link moves, and the cooldown. */
class BoostRulesTest {
    static final String BOB = "123456789012345678";
    @TempDir Path folder;
    /**
     * Read by the clock on every call, so tests move time by reassigning it.
     */
    Instant now = Instant.parse("2026-01-01T00:00:00Z");
    final Store.Link steve = new Store.Link(UUID.randomUUID(), BOB, "Steve", now, "v1", "Bob");
    /**
     * The link the host reports for BOB; reassigning it moves the link to another player as far as
     * the bridge can see.
     */
    Store.Link link = steve;
    /**
     * Boost start reported by freshMembership; null means the member is not boosting.
     */
    Instant boosting;
    /**
     * Result of every dispatch; false makes the delivery uncertain.
     */
    boolean delivered = true;
    final List<String> ran = new ArrayList<>();
    BoostStore store;
    BoostBridge bridge;

    @BeforeEach
    void open() throws Exception {
        ClassLoader resources = getClass().getClassLoader();
        // Bundled configuration with a guild id filled in and boost rewards switched on: two
        // commands when a boost starts and one when it ends.
        Settings settings = Settings.read(Configuration.parse(new String(resources.getResourceAsStream("config.yml").readAllBytes())),
                Configuration.parse(new String(resources.getResourceAsStream("bot.yml").readAllBytes())
                        .replace("guild-id: \"\"", "guild-id: \"100000000000000100\"")
                        .replace("{uuid}.\n  enabled: false\n  commands: []\n  # Run when the boost ends.\n  remove-commands: []",
                                "{uuid}.\n  enabled: true\n  commands: [\"give {player} cake\", \"note {uuid}\"]\n  remove-commands: [\"take {player} cake\"]")), null);
        Clock clock = new Clock() {
            @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
            @Override public Clock withZone(ZoneId zone) { return this; }
            @Override public Instant instant() { return now; }
        };
        store = new BoostStore(folder.resolve("boost.db"));
        bridge = new BoostBridge(new BoostBridge.Host() {
            @Override public Settings settings() { return settings; }
            @Override public long botGeneration() { return 1; }
            @Override public boolean ready() { return true; }
            @Override public BoostBridge.Source link(String discord) { return new BoostBridge.Source(link, 0); }
            @Override public long linkGeneration() { return 0; }
            @Override public List<Store.Link> linkedAfter(String uuid, int limit) { return List.of(); }
            @Override public BoostBridge.Membership freshMembership(String discord) { return new BoostBridge.Membership(true, false, boosting); }
            // Records a command only when its guard holds, and completes at once with delivered.
            @Override public CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard) {
                if (guard.getAsBoolean()) ran.add(command);
                return CompletableFuture.completedFuture(delivered);
            }
            @Override public void warning(String message) { }
        }, store, clock);
    }

    @AfterEach
    void close() throws Exception {
        // The bridge is closed before the store it writes to.
        bridge.close();
        store.close();
    }

    List<String> reconcile() throws Exception {
        // Clears the record first, so each call returns only what that one reconcile dispatched.
        ran.clear();
        bridge.reconcile(BOB);
        return List.copyOf(ran);
    }

    @Test
    void aBoostIsRewardedOnceRemovedWhenItEndsAndNotAgainInsideTheCooldown() throws Exception {
        // The first boost is rewarded and its reward taken back at the same instant t0. A new
        // boost at t0 plus 100 hours gets nothing. At t0 plus 168 hours the same boost, by then 68
        // hours old, is rewarded, so a boost begun inside the cooldown is not lost for good.
        boosting = now.minusSeconds(60);
        assertEquals(List.of("give Steve cake", "note " + steve.uuid()), reconcile());
        // Reconciling the same boost again dispatches nothing: one reward per boost.
        assertEquals(List.of(), reconcile());
        boosting = null;
        assertEquals(List.of("take Steve cake"), reconcile());
        assertEquals(List.of(), reconcile());
        now = now.plus(Duration.ofHours(100));
        boosting = now;
        assertEquals(List.of(), reconcile());
        now = now.plus(Duration.ofHours(68));
        assertEquals(List.of("give Steve cake", "note " + steve.uuid()), reconcile());
    }

    @Test
    void aRewardIsTakenBackWhenTheLinkMovesAndAnUncertainOneIsNeverReplayed() throws Exception {
        boosting = now.minusSeconds(60);
        reconcile();
        // The link moves to Alex. Steve's reward is taken back with the remove command, and
        // nothing is given to Alex for the same boost.
        link = new Store.Link(UUID.randomUUID(), BOB, "Alex", now, "v2", "Bob");
        assertEquals(List.of("take Steve cake"), reconcile());
        // A new boost eight days on, with the link back on Steve.
        boosting = now.minusSeconds(30);
        now = now.plus(Duration.ofDays(8));
        link = steve;
        // With delivery uncertain, only the first command runs. The next reconcile, with delivery
        // working, replays nothing.
        delivered = false;
        assertEquals(List.of("give Steve cake"), reconcile());
        delivered = true;
        assertEquals(List.of(), reconcile());
    }
}
