/*
 * Filters warning keys against a fixed allowlist, sends each key at most once per 60 seconds, and
 * then logs its console text and messages every online player holding the alert permission. warn,
 * resolved and close share the per-key timestamps in `last`, guarded by that map's monitor.
 * resolved forgets a key so its next warning goes out at once. close blocks new warnings and also
 * broadcasts already handed to plugin.onMain.
 */
package dev.solvatia;

import dev.solvatia.discord.SetupProblem;
import dev.solvatia.language.ConsoleDiagnostics;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;

public final class AdminWarnings implements AutoCloseable {
    /**
     * The five fixed keys plus the key of every SetupProblem.Code, frozen into an immutable set so
     * lookups need no lock.
     */
    private static final Set<String> ALLOWED;
    static {
        Set<String> keys = new HashSet<>(Set.of("setup-intents-denied", "setup-connection-failed", "setup-chat-conflict",
                "setup-chat-adapter", "startup-failed"));
        for (SetupProblem.Code code : SetupProblem.Code.values()) keys.add(new SetupProblem(code).key());
        ALLOWED = Set.copyOf(keys);
    }
    private final SolvaTia plugin;
    private final Map<String, Instant> last = new HashMap<>();
    /**
     * Volatile so a lambda queued through onMain sees a close made on another thread.
     */
    private volatile boolean closed;

    public AdminWarnings(SolvaTia plugin) { this.plugin = plugin; }

    /** Immediate only for actionable, allowlisted administrator state. */
    public void warn(String key) {
        if (closed || key == null || !ALLOWED.contains(key)) {
            return;
        }
        synchronized (last) {
            Instant now = plugin.clock().instant();
            Instant previous = last.get(key);
            // Example: a key sent at 10:00:00 is suppressed at 10:00:59; at 10:01:00 it is sent
            // and becomes the new timestamp.
            if (previous != null && now.isBefore(previous.plusSeconds(60))) {
                return;
            }
            last.put(key, now);
        }
        plugin.onMain(() -> {
            // Checked again because close can run between scheduling and execution.
            if (closed) {
                return;
            }
            plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, key, Map.of()));
            for (Player admin : plugin.getServer().getOnlinePlayers())
                if (admin.isOnline() && admin.hasPermission("solvatia.admin.alerts"))
                    plugin.message(admin, key, Map.of());
        });
    }

    /**
     * Clearing the timestamp lets a recurrence warn immediately instead of waiting out the rest of
     * the 60 seconds.
     */
    public void resolved(String key) {
        if (key == null || !ALLOWED.contains(key)) return;
        synchronized (last) { last.remove(key); }
    }

    @Override public void close() {
        closed = true;
        synchronized (last) { last.clear(); }
    }
}
