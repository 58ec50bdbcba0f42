package dev.solvatia.giveaway;

import dev.solvatia.SolvaTia;
import dev.solvatia.linking.Linking;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

/**
 * The giveaway service: creates giveaways and publishes their cards, answers their buttons, and on
 * its timer draws due giveaways, announces finished ones and re-renders cards whose texts changed.
 */
public final class Giveaways implements AutoCloseable {
    private static final String PREFIX = "dd:giveaway:", LEAVE = PREFIX + "leave:", CONFIRM = PREFIX + "confirm:",
            CANCEL = PREFIX + "cancel:";
    private record Leaving(String giveaway, String actor, long expires) {}

    private final SolvaTia plugin;
    private final JdaGiveawayHost host;
    private final GiveawayStore store;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Leaving> leaving = new ConcurrentHashMap<>();
    private final Map<String, String> failures = new ConcurrentHashMap<>();
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile Object rendered;

    private Giveaways(SolvaTia plugin, JdaGiveawayHost host, GiveawayStore store) {
        this.plugin = plugin;
        this.host = host;
        this.store = store;
    }

    /** Opens the giveaway data in the data folder; null (after a warning) when it cannot be used. */
    public static Giveaways open(SolvaTia plugin) {
        var host = new JdaGiveawayHost(plugin);
        try {
            return new Giveaways(plugin, host, new GiveawayStore(plugin.getDataFolder().toPath().resolve("giveaways.db")));
        } catch (Exception failure) {
            plugin.getLogger().log(Level.FINE, "Giveaway data failed", failure);
            host.warning();
            return null;
        }
    }

    /**
     * Stores a draft, publishes its card and activates it; a draft whose card fails is cancelled.
     * Invalid values and a bot that is not connected are refused at once, on the calling thread.
     */
    public CompletableFuture<String> start(long seconds, int winners, String prize) throws Linking.Rejected {
        GiveawayStore.validate(seconds, winners, prize);
        var context = host.context();
        if (!context.connected()) throw new Linking.Rejected("bot-unavailable");
        return plugin.submit(() -> {
            var settings = context.settings();
            var g = store.create(context.guild(), settings.channel(), seconds, winners, prize, settings.requireLinked(),
                    settings.allowedRoles(), plugin.clock().millis());
            try {
                if (!store.activate(g.id(), host.publish(g, current(context)))) throw new IllegalStateException("Giveaway no longer a draft");
            } catch (Exception failure) {
                store.cancel(g.id());
                store.announced(g.id());
                throw failure;
            }
            return g.id();
        });
    }

    /** Moves the deadline to now; the timer draws it. */
    public CompletableFuture<Boolean> end(String id) {
        return plugin.submit(() -> store.end(id, plugin.clock().millis()));
    }

    /** Cancels it; the timer shows that on its card. */
    public CompletableFuture<Boolean> cancel(String id) {
        return plugin.submit(() -> store.cancel(id));
    }

    public CompletableFuture<List<GiveawayStore.Giveaway>> list() {
        return plugin.submit(store::list);
    }

    /** Whether the button answer replaces the clicked card (the leave confirmation) instead of a new reply. */
    public static boolean edits(String id) {
        return id.startsWith(CONFIRM) || id.startsWith(CANCEL);
    }

    /** The ephemeral answer to one of the giveaway buttons clicked by the member. */
    public Container button(String id, String actor) throws Exception {
        long now = plugin.clock().millis();
        String key;
        if (id.startsWith(LEAVE)) {
            var giveaway = id.substring(LEAVE.length());
            if (!store.entered(giveaway, actor)) {
                key = "giveaway-not-entered";
            } else {
                leaving.values().removeIf(pending -> pending.expires() < now);
                var bytes = new byte[8];
                random.nextBytes(bytes);
                var token = HexFormat.of().formatHex(bytes);
                leaving.put(token, new Leaving(giveaway, actor, now + plugin.settings().confirmationTimeout() * 1000L));
                return GiveawayView.confirmation(host::text, token);
            }
        } else if (edits(id)) {
            var pending = leaving.remove(id.substring(id.startsWith(CONFIRM) ? CONFIRM.length() : CANCEL.length()));
            if (pending == null || !pending.actor().equals(actor) || pending.expires() < now) key = "confirmation-invalid";
            else if (id.startsWith(CANCEL)) key = "cancelled";
            else key = store.leave(pending.giveaway(), actor, now) ? "giveaway-left" : "giveaway-closed";
        } else {
            var giveaway = store.find(id.substring(PREFIX.length())).orElse(null);
            key = giveaway == null ? "giveaway-closed" : refusal(giveaway, actor, host.member(giveaway.guild(), actor));
            if (key == null) key = "giveaway-" + store.enter(giveaway.id(), actor, now).name().toLowerCase(Locale.ROOT);
        }
        return GiveawayView.reply(host::text, key);
    }

    /** Why the member may not take part in the giveaway, as a message key; null when it may. */
    private String refusal(GiveawayStore.Giveaway g, String actor, GiveawayHost.Member member) throws Exception {
        if (!member.present() || member.bot() || !g.roles().isEmpty() && Collections.disjoint(g.roles(), member.roles())) {
            return "giveaway-not-allowed";
        }
        return g.requireLinked() && !host.linked(actor) ? "not-linked" : null;
    }

    /** On the main thread, by the timer: runs one pass on a worker unless one is still running. */
    public void tick() {
        if (!running.compareAndSet(false, true)) return;
        plugin.submit(() -> {
            try {
                pass();
            } finally {
                running.set(false);
            }
            return null;
        }).exceptionally(failure -> {
            if (failure instanceof SQLException) host.warning();
            else plugin.error(failure);
            return null;
        });
    }

    private void pass() throws Exception {
        var context = host.context();
        if (!context.connected() || !context.settings().enabled()) return;
        var current = current(context);
        var version = host.presentationVersion();
        boolean stale = !version.equals(rendered);
        for (var g : store.pending()) {
            boolean due = g.endsAt() <= plugin.clock().millis();
            if (g.state().equals("ACTIVE") && !due && !stale) continue;
            try {
                if (!g.state().equals("ACTIVE")) {
                    host.update(g, store.winners(g.id()), current);
                    store.announced(g.id());
                } else if (due) {
                    draw(g, current);
                } else {
                    host.update(g, List.of(), current);
                }
                failures.remove(g.id());
            } catch (SQLException failure) {
                throw failure;
            } catch (Exception failure) {
                // A card deleted on Discord has nothing left to announce.
                if (failure instanceof ErrorResponseException gone && gone.getErrorResponse() == ErrorResponse.UNKNOWN_MESSAGE) {
                    store.announced(g.id());
                }
                // Logged once until the failure changes or the giveaway succeeds.
                if (!Objects.equals(failures.put(g.id(), failure.toString()), failure.toString())) {
                    plugin.getLogger().warning("Giveaway " + g.id() + " card could not be updated: " + failure);
                }
            }
        }
        rendered = version;
    }

    /** Shuffles the entrants and takes eligible members, in that order, up to the winner count. */
    private void draw(GiveawayStore.Giveaway g, BooleanSupplier current) throws Exception {
        var winners = new ArrayList<GiveawayStore.Winner>();
        for (var actor : GiveawayHost.shuffled(store.entrants(g.id()), random)) {
            if (winners.size() == g.winnerCount()) break;
            var member = host.member(g.guild(), actor);
            if (refusal(g, actor, member) == null) winners.add(new GiveawayStore.Winner(actor, member.name()));
        }
        if (!store.commitDraw(g.id(), winners)) return;
        host.update(store.find(g.id()).orElseThrow(), winners, current);
        store.announced(g.id());
    }

    private BooleanSupplier current(GiveawayHost.Context context) {
        return () -> plugin.bot() != null && plugin.bot().alive(context.session());
    }

    @Override
    public void close() throws SQLException {
        store.close();
    }
}
