/*
 * Checks LinkRewardService with a LinkRewardStore and a Store in a temporary folder, and a host
 * whose snapshot and dispatch come from fields. linked sets current before calling afterLinked and
 * waits for its Result. dispatch records a command only when its guard holds and answers with
 * delivered, so each test can compare both the Result and the commands run.
 */
package dev.solvatia.reward;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.solvatia.config.LinkRewardSettings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** First-link reward eligibility: identities seen before (seeded, linked while off, rewarded) never earn it. */
class LinkRewardRulesTest {
    @TempDir Path folder;
    /**
     * Rewards on, with one command using both placeholders.
     */
    LinkRewardSettings settings = new LinkRewardSettings(true, List.of("give {player} cake {uuid}"), false, false);
    /**
     * The link the host snapshot reports. linked sets it before each call, so the service sees the
     * link it is told about.
     */
    Store.Link current;
    boolean delivered = true;
    final List<String> ran = new ArrayList<>();
    Store store;
    LinkRewardStore rewards;
    LinkRewardService service;

    @BeforeEach
    void open() throws Exception {
        store = new Store(folder.resolve("data.db"));
        rewards = new LinkRewardStore(folder.resolve("link-rewards.db"));
        service = new LinkRewardService(new LinkRewardService.Host() {
            @Override public LinkRewardSettings settings() { return settings; }
            @Override public boolean ready() { return true; }
            // The host is always ready, off the main thread, in session 1, with link generation 0.
            @Override public boolean mainThread() { return false; }
            @Override public long session() { return 1; }
            @Override public Store.LinkSnapshot snapshot(String discord) { return new Store.LinkSnapshot(Optional.of(current), 0); }
            @Override public long linkGeneration(String discord) { return 0; }
            @Override public CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard) {
                if (guard.getAsBoolean()) ran.add(command);
                return CompletableFuture.completedFuture(delivered);
            }
            @Override public void warning(String message) { }
        }, rewards, Clock.systemUTC());
    }

    @AfterEach
    void close() throws Exception {
        service.close();
        rewards.close();
        store.close();
    }

    Store.Link link(UUID uuid, String discord, String name) {
        // Builds a link stamped now, with a random value in the fifth field and an empty last
        // field.
        return new Store.Link(uuid, discord, name, Instant.now(), UUID.randomUUID().toString(), "");
    }

    LinkRewardService.Result linked(Store.Link link) throws Exception {
        current = link;
        return service.afterLinked(link).get();
    }

    @Test
    void onlyIdentitiesNeverSeenEarnTheRewardAndOnlyOnce() throws Exception {
        UUID steve = UUID.randomUUID(), alex = UUID.randomUUID(), dave = UUID.randomUUID();
        Store.Link before = store.link(steve, "111111111111111111", "Steve", "", Instant.now(), () -> true);
        // Seeding records the links already in the store, so Steve, linked before, is skipped.
        rewards.seedExisting(store);
        assertEquals(LinkRewardService.Result.SKIPPED, linked(before));
        // A link made while rewards are off is recorded too: Alex is still skipped after rewards
        // are switched back on.
        settings = new LinkRewardSettings(false, settings.commands(), false, false);
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(alex, "222222222222222222", "Alex")));
        settings = new LinkRewardSettings(true, settings.commands(), false, false);
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(alex, "222222222222222222", "Alex")));
        // Dave is rewarded once. Repeating the link is skipped, and so is moving his UUID to
        // another member or his member to another UUID, so both the UUID and the Discord id count
        // as seen.
        assertEquals(LinkRewardService.Result.DISPATCHED, linked(link(dave, "333333333333333333", "Dave")));
        assertEquals(List.of("give Dave cake " + dave), ran);
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(dave, "333333333333333333", "Dave")));
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(dave, "444444444444444444", "Dave")));
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(UUID.randomUUID(), "333333333333333333", "Erin")));
        assertEquals(1, ran.size());
    }

    @Test
    void anUnsafeNameOrAnUncertainCommandUsesUpTheReward() throws Exception {
        UUID bedrock = UUID.randomUUID(), alex = UUID.randomUUID();
        // A name starting with a dot gets no command but still uses up the reward for that UUID,
        // as the second link with a plain name shows.
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(bedrock, "555555555555555555", ".Steve")));
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(bedrock, "555555555555555555", "Steve")));
        delivered = false;
        // An uncertain delivery is stored as UNKNOWN and not retried: the relink is skipped and
        // only one command ever ran.
        assertEquals(LinkRewardService.Result.UNKNOWN, linked(link(alex, "666666666666666666", "Alex")));
        assertEquals("UNKNOWN", rewards.status(alex));
        delivered = true;
        assertEquals(LinkRewardService.Result.SKIPPED, linked(link(alex, "666666666666666666", "Alex")));
        assertEquals(List.of("give Alex cake " + alex), ran);
    }
}
