/*
 * Reconciles boost rewards one Discord id at a time on a single scheduled worker. Ids arrive
 * through signal and from a paged sweep over linked accounts and over ids that have receipts. They
 * wait in a bounded, deduplicated queue, and each tick takes one. reconcile reads the link and a
 * fresh membership, then removes rewards that no longer apply, then claims and dispatches new
 * ones. A guard is re-checked before each step and stops the pass when settings, bot or link
 * generation change, when a new signal invalidates the flight, or after five seconds. start must
 * be called for ticks to run.
 */
package dev.solvatia.boost;

import dev.solvatia.config.BoostSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.storage.Store;
import dev.solvatia.util.PluginThreads;

import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Serialized reconciler that treats command dispatch as an uncertain side effect. */
public final class BoostBridge implements AutoCloseable {
    public interface Host {
        Settings settings();
        long botGeneration();
        boolean ready();
        Source link(String discord) throws Exception;
        long linkGeneration();
        default long linkGeneration(String discord) { return linkGeneration(); }
        List<Store.Link> linkedAfter(String uuid, int limit) throws Exception;
        Membership freshMembership(String discord) throws Exception;
        CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard);
        void warning(String message);
    }
    public record Membership(boolean present, boolean bot, Instant premiumSince) {}
    public record Source(Store.Link link, long generation) {}

    private final Host host; private final BoostStore store; private final Clock clock;
    /**
     * One thread, so ticks never overlap, and sweep cursors and flags are touched only by it.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-boost"));
    /**
     * Insertion-ordered and deduplicated, capped at 256 ids, guarded by its own monitor.
     */
    private final LinkedHashSet<String> signals = new LinkedHashSet<>();
    private record Flight(String discord, AtomicBoolean valid) {}
    /**
     * The flight currently being reconciled, exposed so signal can invalidate it.
     */
    private final AtomicReference<Flight> active = new AtomicReference<>();
    private volatile boolean closed, failed;
    private boolean started, sweeping = true;
    /**
     * linkCursor holds the last page's player uuid, receiptCursor the last Discord id, and
     * scanGuild the guild those cursors belong to.
     */
    private String linkCursor = "", receiptCursor = "", scanGuild = "";
    private boolean linksDone, receiptsDone;
    /**
     * EPOCH forces a sweep on the next eligible tick; MAX means a sweep is in progress and none is
     * planned.
     */
    private volatile Instant nextSweep = Instant.EPOCH;
    private Instant lastWarning = Instant.EPOCH;

    public BoostBridge(Host host, BoostStore store, Clock clock) { this.host = Objects.requireNonNull(host); this.store = Objects.requireNonNull(store); this.clock = Objects.requireNonNull(clock); }
    public synchronized void start() {
        if (started || closed) return;
        started = true;
        // One immediate tick, then one-second polling.
        worker.scheduleWithFixedDelay(this::tick, 0, 1, TimeUnit.SECONDS);
    }
    public void signal(String discord) {
        if (closed || discord == null || !Settings.snowflake(discord)) return;
        // A new signal for the id under reconciliation makes that pass's guard fail before its
        // next step, and the id is queued to be redone with fresh data.
        Flight current = active.get(); if (current != null && current.discord().equals(discord)) current.valid().set(false);
        // When the queue is full the id is dropped, but nextSweep is set to EPOCH so a new sweep
        // re-signals every linked and receipt-holding id.
        synchronized (signals) { if (signals.contains(discord)) return; if (signals.size() < 256) signals.add(discord); else nextSweep = Instant.EPOCH; }
    }
    public void enqueue(String discord) { signal(discord); }
    public void refresh() { synchronized (signals) { nextSweep = Instant.EPOCH; } }
    public int pending() { synchronized (signals) { return signals.size(); } }
    /**
     * False once a store failure has stopped the bridge, or while the store refuses writes.
     */
    public boolean healthy() { return !failed && store.writable(); }

    void tick() {
        if (closed || failed) return;
        try {
            Settings config = host.settings();
            if (!config.boostRewards().enabled() || !host.ready()) return;
            // Cursors from another guild are meaningless, so the sweep restarts and queued ids are
            // discarded.
            if (!config.guild().equals(scanGuild)) { scanGuild = config.guild(); resetSweep(); synchronized (signals) { signals.clear(); } }
            if (!sweeping && !clock.instant().isBefore(nextSweep)) resetSweep();
            // Leave room for explicit relink and removal signals instead of silently dropping them.
            if (sweeping && pending() <= 216) {
                if (!linksDone) {
                    List<Store.Link> links = host.linkedAfter(linkCursor, 20);
                    links.forEach(link -> signal(link.discord())); if (!links.isEmpty()) linkCursor = links.get(links.size() - 1).uuid().toString();
                    // A short page marks the end: 20 rows means keep paging, 7 rows means done.
                    linksDone = links.size() < 20;
                }
                if (!receiptsDone) {
                    List<String> discords = store.discordAfter(scanGuild, receiptCursor, 20);
                    discords.forEach(this::signal); if (!discords.isEmpty()) receiptCursor = discords.get(discords.size() - 1);
                    receiptsDone = discords.size() < 20;
                }
                // A sweep forced while this one ran (nextSweep set to EPOCH) is kept.
                if (linksDone && receiptsDone) { sweeping = false; synchronized (signals) { if (nextSweep.equals(Instant.MAX)) nextSweep = clock.instant().plusSeconds(config.boostRewards().recheckSeconds()); } }
            }
            String discord = null;
            // Takes the oldest queued id, so roughly one id is reconciled per one-second tick.
            synchronized (signals) { Iterator<String> iterator = signals.iterator(); if (iterator.hasNext()) { discord = iterator.next(); iterator.remove(); } }
            if (discord != null) reconcile(discord);
        } catch (Exception exception) {
            // Storage failures stop the bridge for good; any other error only warns, and the next
            // tick continues.
            if (exception instanceof SQLException || !store.writable()) failed = true;
            warn();
        }
    }

    private void resetSweep() {
        // Clearing both cursors makes the next pages start from the beginning of both lists.
        sweeping = true; linksDone = receiptsDone = false; linkCursor = receiptCursor = "";
        // No next sweep is planned while this one runs.
        synchronized (signals) { nextSweep = Instant.MAX; }
    }

    /**
     * Synchronized so reconcile passes never run concurrently. The finally block invalidates the
     * flight, so a guard still held by a late dispatch callback returns false.
     */
    synchronized void reconcile(String discord) throws Exception {
        if (closed || failed) return;
        Settings config = host.settings(); BoostSettings boost = config.boostRewards();
        if (!boost.enabled() || config.guild().isEmpty() || !host.ready()) return;
        Flight flight = new Flight(discord, new AtomicBoolean(true)); active.set(flight);
        try { reconcileActive(discord, config, flight); } finally { flight.valid().set(false); active.compareAndSet(flight, null); }
    }

    private void reconcileActive(String discord, Settings config, Flight flight) throws Exception {
        BoostSettings boost = config.boostRewards(); long botGeneration = host.botGeneration();
        Source source = host.link(discord); Membership fresh;
        // A failed membership lookup skips this id without re-queuing it; a later signal or sweep
        // brings it back.
        try { fresh = host.freshMembership(discord); } catch (Exception transientError) { warn(); return; }
        // Nothing is granted or removed without a known membership state.
        if (fresh == null) { warn(); return; }
        Instant startedAt = clock.instant();
        // Settings are compared by identity, so any reload counts as a change. Example: a pass
        // begun at 12:00:00 refuses any step from 12:00:05 onward.
        BooleanSupplier guard = () -> !closed && !failed && host.ready() && host.settings() == config && host.botGeneration() == botGeneration
                && host.linkGeneration(discord) == source.generation() && flight.valid().get() && clock.instant().isBefore(startedAt.plusSeconds(5));
        if (!guard.getAsBoolean()) return;

        // Remove rewards whose boost has ended or whose link no longer matches the receipt.
        for (BoostStore.Receipt receipt : store.pendingRemoval(config.guild(), discord))
            if (((!fresh.present() || fresh.bot() || fresh.premiumSince() == null)
                    || source.link() == null || !receipt.uuid().equals(source.link().uuid()))
                    && receipt.removal().equals("NONE") && !boost.removeCommands().isEmpty() && safeName(receipt.name())) {
                // claimRemoval moves removal from NONE to CLAIMED and succeeds only for the caller
                // that changed the row, so at most one removal is dispatched.
                if (guard.getAsBoolean() && store.claimRemoval(receipt)) dispatch(receipt, true, boost.removeCommands(), guard);
            }

        Store.Link linked = source.link();
        // A boost start later than the pass start is rejected, as is any link whose name fails
        // safeName.
        if (linked == null || !fresh.present() || fresh.bot() || fresh.premiumSince() == null || fresh.premiumSince().isAfter(startedAt)
                || boost.commands().isEmpty() || !safeName(linked.name()) || !guard.getAsBoolean()) return;
        // Fails within the cooldown, or when this guild, id and boost period already has a
        // receipt, so each boost period is rewarded at most once.
        if (!store.claim(config.guild(), discord, fresh.premiumSince(), linked.uuid(), linked.name(), clock.instant(), boost.cooldownHours())) return;
        // The receipt is rebuilt here with a second clock reading; finish matches rows only by
        // guild, id, period and state, so that timestamp is not used.
        dispatch(new BoostStore.Receipt(config.guild(), discord, fresh.premiumSince(), linked.uuid(), linked.name(), clock.instant(), "CLAIMED", "NONE"), false, boost.commands(), guard);
    }

    private void dispatch(BoostStore.Receipt receipt, boolean removal, List<String> commands, BooleanSupplier guard) throws Exception {
        // Any failed or interrupted command leaves the receipt UNKNOWN; it is never replayed.
        for (String template : commands) {
            // A guard failure before any command marks the receipt UNKNOWN rather than leaving it
            // CLAIMED.
            if (!guard.getAsBoolean()) { store.finish(receipt, removal, false); return; }
            // Example: "give {player} diamond" for Steve becomes "give Steve diamond"; safeName
            // has already limited names to 1–16 letters, digits or underscores.
            String rendered = template.replace("{player}", receipt.name()).replace("{uuid}", receipt.uuid().toString());
            AtomicBoolean commandValid = new AtomicBoolean(true); boolean ok;
            // Only Boolean.TRUE within two seconds counts as success. Clearing commandValid
            // afterwards makes a late host callback see a false guard.
            try { ok = Boolean.TRUE.equals(host.dispatch(rendered, () -> commandValid.get() && guard.getAsBoolean()).get(2, TimeUnit.SECONDS)); }
            catch (Exception error) { ok = false; warn(); } finally { commandValid.set(false); }
            // The first failure stops the remaining commands.
            if (!ok) { store.finish(receipt, removal, false); return; }
        }
        store.finish(receipt, removal, true);
    }
    private static boolean safeName(String name) { return name != null && name.matches("[A-Za-z0-9_]{1,16}"); }
    /**
     * Emits at most one fixed warning every 30 seconds, with no ids or names in it.
     */
    private void warn() { Instant now = clock.instant(); if (!now.isBefore(lastWarning.plusSeconds(30))) { lastWarning = now; host.warning("Boost reward reconciliation is incomplete; uncertain command attempts are never replayed (values withheld)."); } }
    /**
     * shutdownNow interrupts the worker and drops its scheduled ticks.
     */
    @Override public void close() { closed = true; synchronized (signals) { signals.clear(); } worker.shutdownNow(); }
}
