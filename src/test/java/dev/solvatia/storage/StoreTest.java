/*
 * Checks Store on a database file in a JUnit temporary folder: linking only when the supplier
 * given to link returns true, one UUID per id, unlink tied to a link's current version, and a
 * language choice that outlives reopening.
 */
package dev.solvatia.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StoreTest {
    /**
     * JUnit injects a fresh directory for each test, so every test opens its own empty data.db.
     */
    @TempDir Path folder;
    final UUID steve = UUID.randomUUID();

    @Test
    void aLinkWhoseContextLapsedAtCommitIsNotStored() throws Exception {
        try (Store store = new Store(folder.resolve("data.db"))) {
            // A supplier answering false makes link throw Revoked and keep nothing.
            assertThrows(Store.Revoked.class, () -> store.link(steve, "123456789012345678", "Steve", "steve", Instant.now(), () -> false));
            assertEquals(Optional.empty(), store.byUuid(steve));
            Store.Link link = store.link(steve, "123456789012345678", "Steve", "steve", Instant.now(), () -> true);
            assertEquals(Optional.of(link), store.byDiscord("123456789012345678"));
            // A second UUID may not take an id that is already linked; any exception type passes.
            assertThrows(Exception.class, () -> store.link(UUID.randomUUID(), "123456789012345678", "Alex", "", Instant.now(), () -> true));
        }
    }

    @Test
    void unlinkRemovesOnlyTheSameVersionOfALink() throws Exception {
        try (Store store = new Store(folder.resolve("data.db"))) {
            Store.Link first = store.link(steve, "123456789012345678", "Steve", "", Instant.now(), () -> true);
            assertTrue(store.unlink(first));
            Store.Link second = store.link(steve, "123456789012345678", "Steve", "", Instant.now(), () -> true);
            // Relinking made a new version, so the stale first no longer matches and the second
            // link stays.
            assertFalse(store.unlink(first));
            assertEquals(Optional.of(second), store.byUuid(steve));
        }
    }

    @Test
    void aLanguageChoiceSurvivesReopeningAndAutoClearsIt() throws Exception {
        try (Store store = new Store(folder.resolve("data.db"))) {
            store.language(steve, "de");
        }
        try (Store store = new Store(folder.resolve("data.db"))) {
            assertEquals(Optional.of("de"), store.language(steve));
            // Setting auto removes the stored choice, so the lookup gives empty rather than auto.
            store.language(steve, "auto");
            assertEquals(Optional.empty(), store.language(steve));
        }
    }
}
