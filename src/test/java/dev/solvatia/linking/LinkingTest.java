/*
 * Checks Linking on a Store in a temporary folder, with a clock that reads the mutable now field
 * and settings from the bundled configuration. Tests drive the code flow through issue and redeem,
 * and the unlink flow through confirm and remove. Each refusal is compared by the key of its
 * Rejected exception, taken through rejection.
 */
package dev.solvatia.linking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkingTest {
    static final String BOB = "123456789012345678";
    @TempDir Path folder;
    final UUID steve = UUID.randomUUID();
    /**
     * Read by the clock on every call; advancing it is how tests reach the code expiry.
     */
    Instant now = Instant.parse("2026-01-01T00:00:00Z");
    Store store;
    Linking linking;
    Settings settings;

    @BeforeEach
    void open() throws Exception {
        store = new Store(folder.resolve("data.db"));
        Clock clock = new Clock() {
            @Override public ZoneOffset getZone() { return ZoneOffset.UTC; }
            @Override public Clock withZone(java.time.ZoneId zone) { return this; }
            @Override public Instant instant() { return now; }
        };
        linking = new Linking(store, clock, new SecureRandom());
        ClassLoader resources = getClass().getClassLoader();
        settings = Settings.read(Configuration.parse(new String(resources.getResourceAsStream("config.yml").readAllBytes())),
                Configuration.parse(new String(resources.getResourceAsStream("bot.yml").readAllBytes())), null);
    }

    @AfterEach
    void close() throws Exception { store.close(); }

    String rejection(org.junit.jupiter.api.function.Executable action) {
        // Fails unless the action throws Linking.Rejected, and returns its key.
        return assertThrows(Linking.Rejected.class, action).key;
    }

    @Test
    void aCodeLinksOnceBeforeItExpiresAndNewCodesWaitForTheCooldown() throws Exception {
        // A second code inside the cooldown is refused. A code is already invalid exactly
        // codeExpiry seconds after issue, and by then a new one may be issued.
        String code = linking.issue(steve, "Steve", 1, settings, true).code();
        assertEquals("cooldown", rejection(() -> linking.issue(steve, "Steve", 1, settings, true)));
        now = now.plusSeconds(settings.codeExpiry());
        assertEquals("invalid-code", rejection(() -> linking.redeem(code, BOB, "Bob", settings, true, c -> true)));
        String fresh = linking.issue(steve, "Steve", 1, settings, true).code();
        // The fresh code links Bob to Steve and is then used up, so another member presenting it
        // gets invalid-code. A linked player cannot get a new code.
        assertEquals(steve, linking.redeem(fresh, BOB, "Bob", settings, true, c -> true).uuid());
        assertEquals("invalid-code", rejection(() -> linking.redeem(fresh, "223456789012345678", "Eve", settings, true, c -> true)));
        assertEquals("already-linked", rejection(() -> linking.issue(steve, "Steve", 2, settings, true)));
    }

    @Test
    void wrongCodesAreLimitedPerMemberEvenWhenTheRightOneFollows() throws Exception {
        String code = linking.issue(steve, "Steve", 1, settings, true).code();
        // Spending all attempts() on wrong codes blocks the member, so even the right code is
        // refused with rate-limit and no link is stored.
        for (int i = 0; i < settings.attempts(); i++)
            assertEquals("invalid-code", rejection(() -> linking.redeem("ZZZZZZ", BOB, "Bob", settings, true, c -> true)));
        assertEquals("rate-limit", rejection(() -> linking.redeem(code, BOB, "Bob", settings, true, c -> true)));
        assertEquals(Optional.empty(), store.byUuid(steve));
        // The code that met the limit does not link another member afterwards either.
        assertEquals("invalid-code", rejection(() -> linking.redeem(code, "223456789012345678", "Eve", settings, false, c -> true)));
    }

    @Test
    void anUnlinkIsCarriedOutOnlyByItsActorWhileAllowedAndCurrent() throws Exception {
        Store.Link link = store.link(steve, BOB, "Steve", "Bob", now, () -> true);
        // A confirmation token is tied to its actor and passes through the permission check:
        // another actor, or a failed check, is refused.
        String token = linking.confirm("mc:" + steve, link, "solvatia.unlink", "self", 30);
        assertEquals("confirmation-invalid", rejection(() -> linking.remove(token, "console", p -> true, c -> { })));
        assertEquals("no-permission", rejection(() -> linking.remove(token, "mc:" + steve, p -> false, c -> { })));
        String again = linking.confirm("mc:" + steve, link, "solvatia.unlink", "self", 30);
        // Unlinking and relinking creates a new link, and tokens issued for the old one no longer
        // work.
        store.unlink(link);
        Store.Link relinked = store.link(steve, BOB, "Steve", "Bob", now, () -> true);
        assertEquals("confirmation-invalid", rejection(() -> linking.remove(again, "mc:" + steve, p -> true, c -> { })));
        String last = linking.confirm("mc:" + steve, relinked, "solvatia.unlink", "self", 30);
        // leave voids a token issued for the current link too; only a fresh token then removes the
        // link.
        linking.leave(steve);
        assertEquals("confirmation-invalid", rejection(() -> linking.remove(last, "mc:" + steve, p -> true, c -> { })));
        assertTrue(linking.remove(linking.confirm("mc:" + steve, relinked, "solvatia.unlink", "self", 30), "mc:" + steve, p -> true, c -> { }));
        assertEquals(Optional.empty(), store.byUuid(steve));
    }
}
