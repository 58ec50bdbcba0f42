/*
 * Admits each id at most once per 15-second window and holds at most 2,048 live ids; every admit
 * first purges expired deadlines. leave and clear drop ids early, and all methods lock this
 * instance.
 */
package dev.solvatia.chat;

import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ChatNotifications {
    private final Clock clock;
    private final Map<UUID, Instant> deadlines = new HashMap<>();

    public ChatNotifications(Clock clock) {
        this.clock = clock;
    }

    public synchronized boolean admit(UUID id) {
        Instant now = clock.instant();
        // A deadline equal to now counts as expired, so an id is admitted again exactly 15 seconds
        // later.
        deadlines.values().removeIf(deadline -> !now.isBefore(deadline));
        if (deadlines.containsKey(id) || deadlines.size() >= 2_048) return false;
        deadlines.put(id, now.plusSeconds(15));
        return true;
    }

    public synchronized void leave(UUID id) {
        deadlines.remove(id);
    }

    public synchronized void clear() {
        deadlines.clear();
    }
}
