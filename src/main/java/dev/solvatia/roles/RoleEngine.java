/*
 * Keeps member roles in a guild in step with group memberships by running all role work on one
 * background worker thread, which a one-second timer feeds. Callers and the group provider only
 * raise signals or bump the epoch. Each tick turns up to eight signals into store queue entries,
 * resumes or starts a paged sweep over linked accounts and stored targets, then reconciles one due
 * target through RolePolicy and RoleTransport. The epoch, settings identity and transport session
 * are captured before changes and rechecked by guard, so any refresh, settings swap or reconnect
 * aborts in-flight work.
 */
package dev.solvatia.roles;

import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class RoleEngine implements AutoCloseable {
    private final Store store;
    private final Supplier<Settings> settings;
    private volatile GroupProvider provider;
    private final RoleTransport transport;
    private final Clock clock;
    private final Consumer<Throwable> errors;
    /**
     * One thread with a 64-slot queue and AbortPolicy, so a full queue makes work complete
     * exceptionally instead of blocking the caller.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(64),
        PluginThreads.factory("SolvaTia-roles"),
        new ThreadPoolExecutor.AbortPolicy());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
        PluginThreads.factory("SolvaTia-role-timer"));
    /**
     * Insertion-ordered and deduplicated, so repeated signals for one account cost one slot;
     * capped at 256 entries by signal.
     */
    private final Set<String> signals = new LinkedHashSet<>();
    /**
     * Starts true so the first tick begins a sweep; set again whenever signals overflow or a sweep
     * is abandoned.
     */
    private final AtomicBoolean requested = new AtomicBoolean(true);
    /**
     * Stops the timer from stacking ticks while one is still queued or running.
     */
    private final AtomicBoolean tickQueued = new AtomicBoolean();
    /**
     * Futures not yet completed, so close can fail them.
     */
    private final Set<CompletableFuture<?>> pendingWork = ConcurrentHashMap.newKeySet();
    /**
     * Bumped by every signal, refresh and close; reconcile captures it so any later change
     * invalidates the changes it is making.
     */
    private final AtomicLong epoch = new AtomicLong();
    private volatile boolean closed;
    private volatile boolean scanning;
    /**
     * Settings snapshot for the sweep in progress; null means no sweep is active.
     */
    private Settings scanSettings;
    private String linkCursor = "";
    /**
     * Null once the target phase has paged past its last page.
     */
    private String targetCursor = "";
    private boolean targetPhase;
    private boolean cleanupScan;
    private long batchCounter;
    /**
     * Zero for scheduled sweeps, otherwise the id given by begin for syncAll and cleanup runs.
     */
    private long currentBatch;
    /**
     * Instant.MIN makes the first scheduled sweep due at once.
     */
    private Instant nextSweep = Instant.MIN;
    private volatile String failure = "";
    /**
     * Last settings whose managed ids were recorded, compared by identity so each new settings
     * object is registered once.
     */
    private Settings registered;

    public RoleEngine(
            Store store,
            Supplier<Settings> settings,
            GroupProvider provider,
            RoleTransport transport,
            Clock clock,
            Consumer<Throwable> errors) {
        this.store = store;
        this.settings = settings;
        this.provider = provider;
        this.transport = transport;
        this.clock = clock;
        this.errors = errors;
    }

    /**
     * The provider is started before the timer so its events can already reach enqueue and
     * requestSweep.
     */
    public void start() {
        startProvider(provider);
        timer.scheduleWithFixedDelay(() -> {
            if (!closed && tickQueued.compareAndSet(false, true)) {
                work(() -> {
                    try {
                        runOnce();
                    } finally {
                        tickQueued.set(false);
                    }
                    return null;
                }).exceptionally(error -> {
                    // Also reset here because a rejected or closed submission never runs the
                    // finally block above.
                    tickQueued.set(false);
                    if (!closed) {
                        errors.accept(error);
                    }
                    return null;
                });
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs action on the worker thread and returns its future; while closed, or when the queue is
     * full, the future fails instead.
     */
    public <T> CompletableFuture<T> work(Callable<T> action) {
        var result = new CompletableFuture<T>();
        if (closed) {
            result.completeExceptionally(new IllegalStateException("Role worker closed"));
            return result;
        }
        pendingWork.add(result);
        result.whenComplete((value, error) -> pendingWork.remove(result));
        // Checked again after registering because close may have failed pendingWork between the
        // first check and the add.
        if (closed) {
            result.completeExceptionally(new IllegalStateException("Role worker closed"));
            return result;
        }
        try {
            worker.execute(() -> {
                try {
                    if (closed) throw new IllegalStateException("Role worker closed");
                    result.complete(action.call());
                } catch (Throwable error) {
                    result.completeExceptionally(error);
                }
            });
        } catch (RejectedExecutionException error) {
            result.completeExceptionally(error);
        }
        return result;
    }

    /**
     * Swaps the provider, closes the old one before starting the new one, then forces a fresh
     * sweep because cached group answers may differ.
     */
    public void provider(GroupProvider next) {
        var previous = provider;
        provider = next;
        closeProvider(previous);
        startProvider(next);
        refresh();
    }

    private void startProvider(GroupProvider value) {
        try {
            // Provider events feed enqueue for single accounts and requestSweep for full rescans.
            value.start(this::enqueue, this::requestSweep);
        } catch (RuntimeException error) {
            failure = "provider-events-unavailable";
            errors.accept(error);
        }
    }

    private void closeProvider(GroupProvider value) {
        try {
            value.close();
        } catch (RuntimeException error) {
            errors.accept(error);
        }
    }

    public boolean providerAvailable() {
        return provider.available();
    }

    public long epoch() {
        return epoch.get();
    }

    public void refresh() {
        epoch.incrementAndGet();
        requested.set(true);
    }

    public void requestSweep() {
        epoch.incrementAndGet();
        requested.set(true);
    }

    public void enqueue(UUID uuid) {
        signal("u:" + uuid);
    }

    public void enqueueMember(String discord) {
        if (Settings.snowflake(discord)) signal("d:" + discord);
    }

    /**
     * When 256 signals are already queued, the value is dropped and a full sweep is requested
     * instead, which covers it anyway.
     */
    private void signal(String value) {
        epoch.incrementAndGet();
        synchronized (signals) {
            if (signals.size() < 256) {
                signals.add(value);
            } else {
                requested.set(true);
            }
        }
    }

    public int queuedSignals() {
        synchronized (signals) {
            return signals.size();
        }
    }

    public boolean scanning() {
        return scanning;
    }

    public String failure() {
        return failure;
    }

    public Map<String, Long> counts() throws Exception {
        return store.roleCounts(settings.get().guild(), currentBatch);
    }

    /**
     * Rejects settings whose managed roles, past or new, overlap the console roles, and asks the
     * transport to check them only when it is connected to the same guild.
     */
    public void validateSettings(Settings next) throws Exception {
        Set<String> managed = new HashSet<>(store.roleHistory(next.guild()));
        managed.addAll(next.roleSync().managedIds());
        if (!Collections.disjoint(managed, next.roles())) {
            throw new RolePolicy.Blocked("console-role-conflict");
        }
        if (!next.roleSync().managedIds().isEmpty()
                && transport.available()
                && next.guild().equals(transport.guild())) {
            transport.validate(next);
        }
    }

    public void syncAll() throws Exception {
        if (!settings.get().roleSync().enabled()) throw new IllegalStateException("Roles disabled");
        begin(false, true);
    }

    /**
     * Fails for unlinked accounts; otherwise the account is handled by a later tick, not now.
     */
    public void sync(UUID uuid) throws Exception {
        store.byUuid(uuid).orElseThrow(() -> new IllegalArgumentException("Account not linked"));
        enqueue(uuid);
    }

    public CleanupPreview cleanupPreview() throws Exception {
        var s = settings.get();
        var roles = new HashSet<>(store.roleHistory(s.guild()));
        roles.addAll(s.roleSync().managedIds());
        return new CleanupPreview(store.roleCleanupCount(s.guild()), roles);
    }

    public void startCleanup() throws Exception {
        if (settings.get().roleSync().enabled()) throw new IllegalStateException("Disable role sync before cleanup");
        begin(true, true);
    }

    /**
     * Resets both cursors so paging restarts from the first link. Batch ids grow strictly: with
     * the clock at 1000 ms and batchCounter 1000, the new id is 1001.
     */
    private void begin(boolean cleanup, boolean batch) throws Exception {
        scanSettings = settings.get();
        store.roleRemember(scanSettings.guild(), scanSettings.roleSync().managedIds());
        linkCursor = "";
        targetCursor = "";
        targetPhase = false;
        cleanupScan = cleanup;
        scanning = true;
        if (batch) {
            batchCounter = Math.max(clock.instant().toEpochMilli(), batchCounter + 1);
            currentBatch = batchCounter;
        } else {
            currentBatch = 0;
        }
        store.roleSweepStart(scanSettings.guild(), cleanup, currentBatch, store.roleHistory(scanSettings.guild()));
    }

    /**
     * Dry run for one account: computes the plan and validates managed and removed roles, but
     * changes nothing.
     */
    public RolePolicy.Plan preview(UUID uuid) throws Exception {
        var s = settings.get();
        var link = store.byUuid(uuid).orElseThrow(() -> new IllegalArgumentException("Account not linked"));
        var member = transport.inspect(s.guild(), link.discord());
        if (!member.present()) return new RolePolicy.Plan(Set.of(), Set.of(), false);
        var groups = membership(s, link);
        var history = new HashSet<>(store.roleHistory(s.guild()));
        history.addAll(s.roleSync().managedIds());
        var plan = RolePolicy.plan(s.roleSync(), true, groups, member.roles(), history);
        var checked = new HashSet<>(s.roleSync().managedIds());
        checked.addAll(plan.remove());
        RolePolicy.validate(member, checked, s.roles(), s.guild());
        return plan;
    }

    /**
     * With no rules the result is known and never expires; a provider exception becomes unknown,
     * so plan keeps group roles the member already holds.
     */
    private GroupProvider.Result membership(Settings s, Store.Link link) {
        if (s.roleSync().rules().isEmpty()) return GroupProvider.Result.known(Set.of(), Instant.MAX);
        try {
            return provider.groups(link.uuid(), s.roleSync().context());
        } catch (Exception error) {
            return GroupProvider.Result.unknown("provider-error");
        }
    }

    public void runOnce() throws Exception {
        if (closed) return;
        var s = settings.get();
        var now = clock.instant();
        // A settings change mid-sweep abandons it, compared by identity, and requests a new one
        // under the current settings.
        if (scanSettings != null && scanSettings != s) {
            scanning = false;
            scanSettings = null;
            requested.set(true);
        }
        if (s.roleSync().enabled()) {
            if (registered != s) {
                store.roleCancelCleanup(s.guild());
                store.roleRemember(s.guild(), s.roleSync().managedIds());
                registered = s;
            }
            var pending = new ArrayList<String>();
            synchronized (signals) {
                var iterator = signals.iterator();
                // At most eight signals per tick; the rest stay queued for later ticks.
                while (iterator.hasNext() && pending.size() < 8) {
                    pending.add(iterator.next());
                    iterator.remove();
                }
            }
            for (var signal : pending) {
                var link = signal.startsWith("u:")
                        ? store.byUuid(UUID.fromString(signal.substring(2)))
                        : store.byDiscord(signal.substring(2));
                // An unlinked UUID yields an empty id and is skipped; a member-id signal is queued
                // even without a link so stale roles can be removed.
                var discord = link.map(Store.Link::discord)
                        .orElse(signal.startsWith("d:") ? signal.substring(2) : "");
                if (!discord.isEmpty()) store.roleQueue(s.guild(), discord, now, false, 0);
            }
            resume(s);
            // requested is read and cleared only when a sweep can start, so a request made
            // mid-sweep survives until then. A sweep left with FAILED targets stays held and is
            // replaced here once requested or due.
            if ((scanSettings == null || (targetPhase && targetCursor == null))
                    && !scanning
                    && (requested.getAndSet(false) || !now.isBefore(nextSweep))) {
                begin(false, false);
                nextSweep = now.plusSeconds(s.roleSync().recheckSeconds());
            }
        } else {
            synchronized (signals) {
                signals.clear();
            }
        }
        // While disabled only a saved cleanup sweep resumes; resume ignores normal sweeps then.
        if (!s.roleSync().enabled()) resume(s);
        if (scanning && scanSettings != null) page(now);
        var next = store.roleNext(now, s.roleSync().enabled(), s.guild());
        // Reconciles a single target per tick, which limits the rate of role changes.
        if (next.isPresent()) reconcile(next.get(), s, now);
        if (scanSettings != null && targetPhase && targetCursor == null) {
            var counts = store.roleCounts(scanSettings.guild(), currentBatch);
            // The sweep finishes only once its batch has no QUEUED, PENDING or FAILED targets
            // left.
            scanning = counts.getOrDefault("QUEUED", 0L) > 0;
            if (!scanning
                    && counts.getOrDefault("PENDING", 0L) == 0
                    && counts.getOrDefault("FAILED", 0L) == 0) {
                store.roleSweepDone(scanSettings.guild(), cleanupScan);
                cleanupScan = false;
                scanSettings = null;
            }
        }
    }

    /**
     * Restores a persisted sweep after a restart only when none is active and its mode fits:
     * cleanup sweeps while disabled, normal sweeps while enabled. Phase 0 pages links, 1 pages
     * targets, 2 has finished paging.
     */
    private void resume(Settings s) throws Exception {
        if (scanSettings != null) return;
        var saved = store.roleSweep(s.guild());
        if (saved.isEmpty()) return;
        var sweep = saved.get();
        if (sweep.cleanup() == s.roleSync().enabled()) return;
        scanSettings = s;
        cleanupScan = sweep.cleanup();
        linkCursor = sweep.linkCursor();
        targetCursor = sweep.phase() == 2 ? null : sweep.targetCursor();
        targetPhase = sweep.phase() > 0;
        currentBatch = sweep.batch();
        scanning = sweep.phase() < 2;
    }

    /**
     * Pages 20 rows per tick; a short page ends the phase, e.g. 45 links take pages of 20, 20 and
     * 5. Progress is saved after every page so a restart resumes at the cursor.
     */
    private void page(Instant now) throws Exception {
        if (targetCursor == null && targetPhase) return;
        if (!targetPhase) {
            var page = store.linksPage(linkCursor, 20);
            for (var link : page) store.roleQueue(scanSettings.guild(), link.discord(), now, cleanupScan, currentBatch);
            if (page.size() < 20) {
                targetPhase = true;
            } else {
                linkCursor = page.get(page.size() - 1).uuid().toString();
            }
        } else {
            var page = store.roleTargetsPage(scanSettings.guild(), targetCursor, 20);
            for (var target : page) {
                // Only targets whose member id no longer has a link are queued here, since linked
                // ones were queued in the link phase.
                if (store.byDiscord(target.discord()).isEmpty()) {
                    store.roleQueue(target.guild(), target.discord(), now, cleanupScan, currentBatch);
                }
            }
            targetCursor = page.size() < 20 ? null : page.get(page.size() - 1).discord();
        }
        store.roleSweepProgress(new Store.RoleSweep(
                scanSettings.guild(),
                cleanupScan,
                linkCursor,
                targetCursor == null ? "" : targetCursor,
                targetPhase ? (targetCursor == null ? 2 : 1) : 0,
                currentBatch));
    }

    /**
     * Applies at most two role changes for one target, then records its status and when it is next
     * due. Retries come after 1 s for interrupted or partial work, 30 s for transport errors or
     * unknown groups, and 60 s for policy blocks.
     */
    private void reconcile(Store.RoleTarget target, Settings s, Instant now) throws Exception {
        var startEpoch = epoch.get();
        var session = transport.session();
        var source = store.byDiscord(target.discord());
        if (!transport.available() || !target.guild().equals(transport.guild()) || !target.guild().equals(s.guild())) {
            store.roleFinish(target, "PENDING", now.plusSeconds(30), true);
            return;
        }
        try {
            var member = transport.inspect(target.guild(), target.discord());
            // Checked after the remote read so a change raised during it is not acted on with
            // stale data.
            if (!guard(target, s, source, startEpoch, session, Instant.MAX)) {
                store.roleFinish(target, "PENDING", now.plusSeconds(1), true);
                return;
            }
            if (!member.present()) {
                store.roleFinish(target, "ABSENT", now, false);
                return;
            }
            if (member.bot()) throw new RolePolicy.Blocked("bot-account");
            // Cleanup targets and unlinked members plan with no groups and linked false, so every
            // historical role they hold is removed.
            var groups = source.isPresent() && !target.cleanup()
                    ? membership(s, source.get())
                    : GroupProvider.Result.known(Set.of(), Instant.MAX);
            var history = target.cleanup() ? store.roleCleanupRoles(target.guild()) : store.roleHistory(target.guild());
            var plan = RolePolicy.plan(s.roleSync(), source.isPresent() && !target.cleanup(), groups, member.roles(), history);
            var desired = new HashSet<>(s.roleSync().managedIds());
            // Only managed roles are validated up front; cleanup and unlinked targets have none to
            // add.
            if (target.cleanup() || source.isEmpty()) desired.clear();
            RolePolicy.validate(member, desired, s.roles(), s.guild());
            var expires = groups.known() ? groups.validUntil() : Instant.MAX;
            BooleanSupplier current = () -> guard(target, s, source, startEpoch, session, expires);
            var operations = 0;
            // Removals go first, in sorted id order. Each is validated on its own because
            // historical roles may lie outside the managed set.
            for (var id : new TreeSet<>(plan.remove())) {
                if (operations >= 2 || !current.getAsBoolean()) break;
                RolePolicy.validate(member, Set.of(id), s.roles(), s.guild());
                transport.change(target.guild(), target.discord(), id, false, current);
                operations++;
            }
            for (var id : new TreeSet<>(plan.add())) {
                if (operations >= 2 || !current.getAsBoolean()) break;
                transport.change(target.guild(), target.discord(), id, true, current);
                operations++;
            }
            if (!current.getAsBoolean()) {
                store.roleFinish(target, "PENDING", now.plusSeconds(1), true);
                return;
            }
            // E.g. one removal and three additions: two changes are made, 4 > 2, so the target is
            // retried after 1 s.
            var partial = (plan.add().size() + plan.remove().size()) > operations;
            if (partial || plan.unknown()) {
                store.roleFinish(target, "PENDING", now.plusSeconds(partial ? 1 : 30), true);
                return;
            }
            var expiring = !expires.equals(Instant.MAX);
            // Known group answers that expire schedule the target again at that expiry.
            store.roleFinish(target, "SUCCESS", expiring ? expires : now, expiring);
            failure = "";
        } catch (RolePolicy.Blocked error) {
            failure = error.getMessage();
            store.roleFinish(target, "FAILED", now.plusSeconds(60), true);
        } catch (Exception error) {
            failure = error.getClass().getSimpleName();
            store.roleFinish(target, "PENDING", now.plusSeconds(30), true);
        }
    }

    /**
     * True only if nothing has changed since reconcile began: not closed, same settings and epoch,
     * same connected session, groups not expired, mode matching, the store still treating the
     * target as current, and the link version unchanged, including still absent. Store errors
     * count as false.
     */
    private boolean guard(Store.RoleTarget target, Settings captured, Optional<Store.Link> source,
            long startEpoch, long session, Instant expiry) {
        if (closed
                || settings.get() != captured
                || epoch.get() != startEpoch
                || transport.session() != session
                || !transport.available()
                || !clock.instant().isBefore(expiry)
                || target.cleanup() == captured.roleSync().enabled()) {
            return false;
        }
        try {
            return store.roleCurrent(target)
                    && store.byDiscord(target.discord()).map(Store.Link::version).equals(source.map(Store.Link::version));
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Bumping the epoch makes every running guard fail before further role changes.
        epoch.incrementAndGet();
        timer.shutdownNow();
        try {
            closeProvider(provider);
        } finally {
            worker.shutdownNow();
            pendingWork.forEach(future ->
                future.completeExceptionally(new IllegalStateException("Role worker closed")));
            synchronized (signals) {
                signals.clear();
            }
        }
        try {
            worker.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    public record CleanupPreview(long accounts, Set<String> roles) {
        public CleanupPreview {
            roles = Set.copyOf(roles);
        }
    }
}
