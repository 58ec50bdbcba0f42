/*
 * Runs configured console commands as a one-time reward when a Minecraft account is linked to a
 * Discord account. afterLinked claims the link in LinkRewardStore, snapshots it and queues
 * dispatch on a single worker thread. dispatch then runs each rendered command through Host while
 * a guard holds, and records the outcome with store.finish. Pending futures are tracked so close
 * can complete them, and a store or host failure leaves the service unhealthy.
 */
package dev.solvatia.reward;

import dev.solvatia.config.LinkRewardSettings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

public final class LinkRewardService implements AutoCloseable {
    /**
     * UNKNOWN covers any outcome where commands may have partly run; the identities are already
     * recorded as seen, so the reward is not offered again.
     */
    public enum Result { SKIPPED, DISPATCHED, UNKNOWN }
    public record Preview(boolean enabled, boolean eligible, List<String> commands) {
        public Preview { commands = List.copyOf(commands); }

        /**
         * Rendered commands carry the player name and UUID, so toString withholds them.
         */
        @Override
        public String toString() {
            return "Preview[enabled=" + enabled + ", eligible=" + eligible + ", commands=REDACTED]";
        }
    }

    public interface Host {
        LinkRewardSettings settings();
        boolean ready();
        boolean mainThread();
        long session();
        Store.LinkSnapshot snapshot(String discord) throws Exception;
        long linkGeneration(String discord);
        default boolean firstRewardEligible(Store.Link link) throws Exception { return true; }
        CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard);
        void warning(String safeMessage);
    }

    private final Host host;
    private final LinkRewardStore store;
    private final Clock clock;
    /**
     * One worker with a queue of 64 runs dispatches in order; a full queue makes AbortPolicy throw
     * RejectedExecutionException, which afterLinked turns into UNKNOWN.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64),
            PluginThreads.factory("SolvaTia-link-rewards"),
            new ThreadPoolExecutor.AbortPolicy());
    private final Set<CompletableFuture<Result>> pending = ConcurrentHashMap.newKeySet();
    private volatile boolean closed, failed;
    /**
     * Only read and written inside the synchronized warn.
     */
    private Instant lastWarning = Instant.EPOCH;

    public LinkRewardService(Host host, LinkRewardStore store, Clock clock) {
        this.host = Objects.requireNonNull(host);
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
    }

    public boolean healthy() { return !closed && !failed && store.writable(); }
    public int pending() { return pending.size(); }

    public CompletableFuture<Result> afterLinked(Store.Link link) {
        offMain();
        CompletableFuture<Result> result = new CompletableFuture<>();
        try {
            LinkRewardSettings settings = host.settings();
            long generation = host.session();
            // A non-candidate still goes through claim so its identities are recorded as seen;
            // claim returns true only for a candidate whose identities were all unseen.
            boolean candidate = healthy() && settings.enabled()
                    && !settings.commands().isEmpty() && safeName(link.name())
                    && host.ready() && host.firstRewardEligible(link);
            if (!store.claim(link, candidate)) { result.complete(Result.SKIPPED); return result; }
            Store.LinkSnapshot snapshot = host.snapshot(link.discord());
            // Computed once: if the stored link no longer matches the claimed uuid, discord and
            // version, the guard fails before the first command.
            boolean stillLinked = sameLink(snapshot.link().orElse(null), link);
            // The five seconds cover the whole command list, not each command; once they pass,
            // remaining commands are skipped and the result is UNKNOWN.
            Instant deadline = clock.instant().plusSeconds(5);
            // Commands only run while the link, settings and bot session are unchanged since the claim.
            BooleanSupplier guard = () -> stillLinked && clock.instant().isBefore(deadline) && healthy()
                    && host.ready() && host.settings() == settings && host.session() == generation
                    && host.linkGeneration(link.discord()) == snapshot.generation();
            // Added before execute so close can complete the future even if the task never starts.
            pending.add(result);
            try { worker.execute(() -> dispatch(link, settings.commands(), guard, result)); }
            catch (RejectedExecutionException rejected) {
                store.finish(link, false); pending.remove(result);
                result.complete(Result.UNKNOWN); warn();
            }
        } catch (Exception error) {
            // Any failure before queuing marks the service failed, so healthy() turns false and
            // later links are only recorded, not rewarded.
            failed = true;
            try { store.finish(link, false); } catch (Exception second) { error.addSuppressed(second); }
            pending.remove(result); warn(); result.complete(Result.UNKNOWN);
        }
        return result;
    }

    /**
     * Reports eligibility without claiming: identities are read but not recorded, and commands are
     * rendered only for names that pass safeName.
     */
    public Preview preview(Store.Link link) throws Exception {
        offMain();
        LinkRewardSettings settings = host.settings();
        boolean safe = safeName(link.name());
        return new Preview(settings.enabled(),
                safe && host.firstRewardEligible(link) && store.eligible(link),
                safe ? render(settings.commands(), link) : List.of());
    }

    private void offMain() {
        if (host.mainThread()) throw new IllegalStateException(
                "Link reward database access requires background execution");
    }

    private void dispatch(Store.Link link, List<String> commands, BooleanSupplier guard,
                          CompletableFuture<Result> result) {
        boolean success = true;
        try {
            for (String command : render(commands, link)) {
                if (!guard.getAsBoolean()) { success = false; break; }
                // attempt is cleared once this wait ends, so a main-thread task that runs after
                // the two-second timeout sees a false guard instead of running the command late.
                AtomicBoolean attempt = new AtomicBoolean(true);
                try {
                    // A false or null result, a timeout or an exception stops the loop, and the
                    // remaining commands are not run.
                    if (!Boolean.TRUE.equals(host.dispatch(command, () ->
                            attempt.get() && guard.getAsBoolean()).get(2, TimeUnit.SECONDS))) success = false;
                } finally { attempt.set(false); }
                if (!success) break;
            }
        } catch (Exception error) { success = false; warn();
            if (error instanceof InterruptedException) Thread.currentThread().interrupt(); }
        // If finish throws, the service is marked failed; the finally block still completes the
        // future, with UNKNOWN because success was cleared.
        try { store.finish(link, success); }
        catch (Exception error) { failed = true; success = false; warn(); return; }
        finally { pending.remove(result); result.complete(success ? Result.DISPATCHED : Result.UNKNOWN); }
    }

    private static boolean sameLink(Store.Link current, Store.Link expected) {
        return current != null && current.uuid().equals(expected.uuid())
                && current.discord().equals(expected.discord())
                && current.version().equals(expected.version());
    }

    /**
     * Names are substituted into console commands, so only 1 to 16 letters, digits or underscores
     * pass; a name containing a space or a semicolon gets no reward.
     */
    private static boolean safeName(String value) {
        return value != null && value.matches("[A-Za-z0-9_]{1,16}");
    }

    private static List<String> render(List<String> templates, Store.Link link) {
        return templates.stream().map(command -> command.replace("{player}", link.name())
                .replace("{uuid}", link.uuid().toString())).toList();
    }

    private synchronized void warn() {
        Instant now = clock.instant();
        // Logs at most once per 30 seconds; a call 10 seconds after the last logged warning is
        // dropped.
        if (!now.isBefore(lastWarning.plusSeconds(30))) {
            lastWarning = now;
            host.warning("Link reward processing is incomplete; uncertain commands are never replayed (values withheld).");
        }
    }

    /**
     * Futures still pending complete as UNKNOWN; receipts their dispatch never finished stay
     * CLAIMED until the store's constructor sweeps them to UNKNOWN on the next open.
     */
    @Override public void close() {
        closed = true; worker.shutdownNow();
        for (CompletableFuture<Result> future : pending) future.complete(Result.UNKNOWN);
        pending.clear();
    }
}
