/*
 * Checks GiveawayStore on its own. It tests the static validate bounds and, on a database in a
 * temporary folder, the cap on open giveaways, the entry window and the one-time draw. Each store
 * is opened in try-with-resources, so it is closed before the test method returns.
 */
package dev.solvatia.giveaway;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the giveaway service rests on: the limits of a start, the open cap, entering, leaving and drawing. */
class GiveawayRulesTest {
    @TempDir Path folder;

    @Test
    void aStartIsLimitedInDurationWinnersAndPrize() {
        // The bounds are inclusive: 60 to 2,592,000 seconds, 1 to 20 winners and a prize of up to
        // 200 characters. Each failing call sits one step outside a bound or gives a blank prize
        // or one with a line break.
        assertDoesNotThrow(() -> GiveawayStore.validate(60, 1, "x".repeat(200)));
        assertDoesNotThrow(() -> GiveawayStore.validate(2_592_000, 20, "Sword"));
        for (Runnable bad : List.<Runnable>of(() -> GiveawayStore.validate(59, 1, "Sword"),
                () -> GiveawayStore.validate(2_592_001, 1, "Sword"), () -> GiveawayStore.validate(60, 0, "Sword"),
                () -> GiveawayStore.validate(60, 21, "Sword"), () -> GiveawayStore.validate(60, 1, " "),
                () -> GiveawayStore.validate(60, 1, "x".repeat(201)), () -> GiveawayStore.validate(60, 1, "a\nb"))) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
    }

    @Test
    void draftsCountTowardTheOpenCapUntilCancelled() throws Exception {
        try (var store = new GiveawayStore(folder.resolve("giveaways.db"))) {
            String first = null;
            // Twenty drafts fill the cap, and the twenty-first create fails with SQLException.
            // Cancelling one draft frees a place.
            for (int i = 0; i < 20; i++) {
                var g = store.create("1", "2", 60, 1, "Cake", false, Set.of(), 0);
                if (first == null) first = g.id();
            }
            assertThrows(SQLException.class, () -> store.create("1", "2", 60, 1, "Cake", false, Set.of(), 0));
            assertTrue(store.cancel(first));
            assertDoesNotThrow(() -> store.create("1", "2", 60, 1, "Cake", false, Set.of(), 0));
        }
    }

    @Test
    void entriesCloseAtTheDeadlineAndAGiveawayIsDrawnOnce() throws Exception {
        try (var store = new GiveawayStore(folder.resolve("giveaways.db"))) {
            var id = store.create("1", "2", 60, 1, "Cake", false, Set.of(), 0).id();
            // Entries need activation, so a draft answers CLOSED.
            assertEquals(GiveawayStore.Entry.CLOSED, store.enter(id, "7", 1), "a draft takes no entries");
            assertTrue(store.activate(id, "3"));
            assertEquals(GiveawayStore.Entry.JOINED, store.enter(id, "7", 1));
            // The last argument of enter and leave is the moment of the request. At 60_000 both
            // are refused, so the member who joined at 1 stays in.
            assertEquals(GiveawayStore.Entry.CLOSED, store.enter(id, "8", 60_000));
            assertFalse(store.leave(id, "7", 60_000));
            // A draw naming two winners, one of whom never entered, for a one-winner giveaway
            // fails with SQLException. The valid draw commits once; after it, another draw and a
            // cancel both return false.
            assertThrows(SQLException.class, () -> store.commitDraw(id, List.of(new GiveawayStore.Winner("7", "Bob"),
                    new GiveawayStore.Winner("8", "Eve"))));
            assertTrue(store.commitDraw(id, List.of(new GiveawayStore.Winner("7", "Bob"))));
            assertFalse(store.commitDraw(id, List.of()));
            assertFalse(store.cancel(id));
            assertEquals(List.of(new GiveawayStore.Winner("7", "Bob")), store.winners(id));
        }
    }
}
