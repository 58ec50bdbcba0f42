/*
 * Admits events per user with a sliding window, plus a global cap of 120 admissions per 60 seconds
 * and at most 4096 tracked users. admit first drops expired timestamps from every queue, then
 * applies the caps and records the admission in both the user's queue and the global one; all
 * access is synchronized.
 */
package dev.solvatia.discord;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public final class IngressLimit {
    private final Clock clock;
    private final int burst;
    private final int window;
    private final Map<String, Deque<Instant>> users = new HashMap<>();
    private final Deque<Instant> global = new ArrayDeque<>();

    /**
     * Defaults to one admission per user per second.
     */
    public IngressLimit(Clock clock) { this(clock, 1, 1); }
    public IngressLimit(Clock clock, int burst, int windowSeconds) {
        // Burst is limited to 1–10 and the window to 1–60 seconds.
        if (burst < 1 || burst > 10 || windowSeconds < 1 || windowSeconds > 60) throw new IllegalArgumentException();
        this.clock = clock;
        this.burst = burst;
        this.window = windowSeconds;
    }

    public synchronized boolean admit(String userId) {
        Instant now = clock.instant();
        // An entry expires once now reaches its time plus the window, so an entry exactly one
        // window old no longer counts.
        users.values().forEach(values -> {
            while (!values.isEmpty() && !now.isBefore(values.peekFirst().plusSeconds(window))) values.removeFirst();
        });
        users.values().removeIf(Collection::isEmpty);
        while (!global.isEmpty() && !now.isBefore(global.peekFirst().plusSeconds(60))) global.removeFirst();
        // A full global queue rejects everyone, while the user cap rejects only new ids; a
        // rejected call records nothing.
        if (global.size() >= 120 || users.size() >= 4096 && !users.containsKey(userId)) return false;
        Deque<Instant> values = users.computeIfAbsent(userId, ignored -> new ArrayDeque<>());
        // With burst 3 and a 10-second window, a fourth call within 10 seconds of the first is
        // refused.
        if (values.size() >= burst) return false;
        values.addLast(now);
        global.addLast(now);
        return true;
    }

    public synchronized void clear() {
        users.clear();
        global.clear();
    }
}
