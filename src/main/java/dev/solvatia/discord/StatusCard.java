/*
 * Keeps one Discord embed in a configured channel that shows whether the server is up, plus its
 * players, version, TPS and uptime. refresh starts or restarts a global timer whose period follows
 * the configured interval. Each tick captures a snapshot on the timer thread and hands publish to
 * plugin.submit, and the publishing flag keeps at most one publish in flight. publish edits the
 * stored message when it still exists in the configured channel, otherwise it sends a new one and
 * records where it is, and it skips the work when the content signature is unchanged inside the
 * republish window. offline cancels the timer and makes one final, time-bounded edit that marks
 * the card offline.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;
import dev.solvatia.util.Tps;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

public final class StatusCard {
    /** Republish the card at least this often, even when nothing changed. */
    static final Duration REPUBLISH = Duration.ofMinutes(10);
    /** Process start in epoch seconds for the uptime field. */
    private static final long STARTED = startTime();
    private final SolvaTia plugin;
    /**
     * tick sets this before handing work off, and it is cleared when that publish ends, so a slow
     * REST call cannot stack a second publish on the next timer run.
     */
    private final AtomicBoolean publishing = new AtomicBoolean();
    /**
     * The timer handle and the interval it was scheduled with are only touched inside the
     * synchronized refresh and cancel.
     */
    private Tasks.Task task;
    private int interval;
    /**
     * Null means the stored location has not been read yet; publish loads it from the store once
     * and keeps it in step with every new message it sends. Element 0 is the channel id and
     * element 1 is the message id.
     */
    private volatile Optional<String[]> location;
    // Signature of the last card published during this process (blank after restart, so the
    // first tick always registers or re-points the card).
    private volatile String shown = "";
    /**
     * Time of the last successful publish. Starting at EPOCH makes the republish window already
     * expired on the first tick.
     */
    private volatile Instant shownAt = Instant.EPOCH;

    public StatusCard(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Converts the JVM start time from milliseconds to epoch seconds for Discord's relative
     * timestamp. If the runtime bean cannot be reached, it falls back to the time the class was
     * initialised.
     */
    private static long startTime() {
        try {
            return ManagementFactory.getRuntimeMXBean().getStartTime() / 1000L;
        } catch (RuntimeException | LinkageError unavailable) {
            return System.currentTimeMillis() / 1000L; // fall back to the current time
        }
    }

    /**
     * Can be called repeatedly, for example after settings change. A disabled card cancels the
     * timer, and the timer is rescheduled only when none exists or the interval changed. The
     * interval is in seconds at 20 ticks each, so 30 gives a period of 600 ticks, with the first
     * run after 100 ticks.
     */
    public synchronized void refresh() {
        final IntegrationSettings settings = plugin.settings().integrations();
        if (!settings.statusCard()) {
            cancel();
            return;
        }
        if (task == null || interval != settings.statusInterval()) {
            cancel();
            interval = settings.statusInterval();
            final long ticks = interval * 20L;
            task = plugin.tasks().globalTimer(this::tick, 100L, ticks);
        }
    }

    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void tick() {
        // The compareAndSet is checked last, so the flag is claimed only when a publish will
        // actually be submitted.
        if (!plugin.ready() || !plugin.settings().integrations().statusCard() || plugin.bot() == null || !plugin.bot().usable() || !publishing.compareAndSet(false, true)) {
            return;
        }

        // Server data is captured here, before submission, so the async publish works from values
        // already taken.
        final Snapshot snapshot = new Snapshot(ServerInfo.capture(plugin), tps());

        plugin.submit(() -> {
            try {
                publish(snapshot, true);
            } finally {
                publishing.set(false);
            }
            return null;
        }).exceptionally(e -> {
            publishing.set(false);

            plugin.error(e);
            return null;
        });
    }

    public void offline() {
        // Cancels the timer first so that no tick runs alongside the final edit.
        cancel();

        if (plugin.settings() == null || !plugin.settings().integrations().statusCard() || plugin.bot() == null || !plugin.bot().usable()) {
            return;
        }

        final Snapshot snapshot;
        try {
            // A TPS of -1 marks "no reading", which shows as "-" in the signature. The offline
            // card omits that field in any case.
            snapshot = new Snapshot(ServerInfo.capture(plugin), -1D);
        } catch (final RuntimeException e) {
            // No server data to capture; the card keeps its last state.
            return;
        }

        // Run the shutdown edit on its own bounded thread.
        final ExecutorService worker = Executors.newSingleThreadExecutor(PluginThreads.factory("SolvaTia-status-card"));
        // Waits at most two seconds. On a timeout or any failure it logs one line, and shutdownNow
        // then interrupts the worker.
        try {
            // Bound the edit so shutdown cannot stall the disable handler if REST stalls.
            worker.submit(() -> {
                // Passing online=false bypasses the unchanged-card skip, so the offline state is
                // written whenever publish gets past its permission check.
                this.publish(snapshot, false);
                return null;
            }).get(2, TimeUnit.SECONDS);
        } catch (final Exception e) {
            plugin.getLogger().info("The status card could not be marked offline before shutdown.");
        } finally {
            worker.shutdownNow();
        }
    }

    private void publish(final Snapshot snapshot, final boolean online) throws Exception {
        final String channelId = plugin.settings().integrations().statusChannel();
        final TextChannel channel = plugin.bot().channel(channelId);
        final Member self = channel.getGuild().getSelfMember();

        // A missing view, send or embed permission throws, and the caller's error handling takes
        // over.
        if (!self.hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS)) {
            throw new IllegalStateException("Status card channel permissions unavailable");
        }

        // Captured once per publish so the language cannot skew between the signature and
        // the embed body.
        final String lang = plugin.bot().activeLanguage();
        final Instant now = Instant.now();
        final String signature = signature(channelId, lang, snapshot, online);

        // Reads the volatile field once into a local so that the checks below all see one
        // consistent value.
        Optional<String[]> stored = location;
        if (stored == null) {
            location = stored = plugin.store().statusCard();
        }

        // Skip when the card is in place, unchanged, and not yet due for a republish.
        if (online && stored.isPresent() && stored.get()[0].equals(channelId)
                && signature.equals(shown) && now.isBefore(shownAt.plus(REPUBLISH))) {
            return;
        }

        final MessageEmbed card = card(plugin.messages(), lang, snapshot, online, now);
        boolean updated = false;

        // Edits in place only when the stored message is in the currently configured channel.
        // After a channel change a fresh card is sent and the old message is left untouched.
        if (stored.isPresent() && stored.get()[0].equals(channelId)) {
            try {
                plugin.bot().await(channel.editMessageById(stored.get()[1], PanelView.update(Cards.of(card))).setAllowedMentions(List.of()));
                updated = true;
            } catch (final ErrorResponseException e) {
                // Only UNKNOWN_MESSAGE is recovered. Any other REST error propagates and leaves
                // shown unchanged, so the next tick tries again.
                if (e.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) {
                    throw e;
                }
                // The card was deleted in Discord; fall through to register a new one.
            }
        }

        if (!updated) {
            final Message message = plugin.bot().await(channel.sendMessage(PanelView.create(Cards.of(card))).setAllowedMentions(List.of()));
            // The location is persisted before the in-memory copy is updated, so after a restart
            // this message is edited rather than a new one posted.
            plugin.store().statusCard(channelId, message.getId());
            stored = Optional.of(new String[]{channelId, message.getId()});
            location = stored;
        }

        // Recorded only after an edit or send has succeeded.
        shown = signature;
        shownAt = now;
    }

    /** Fingerprint of the card's visible content; a change triggers a re-publish. */
    static String signature(String channel, String lang, Snapshot snapshot, boolean online) {
        final ServerInfo.Snapshot server = snapshot.server();
        // For example, channel 123, lang en, online, name Hub, 4 of 20 players, version V and TPS
        // 19.96 gives "123|en|true|Hub|4/20|V|20.0". Capping TPS at 20 and rounding to one decimal
        // keeps small jitter from forcing a republish.
        return channel + '|' + lang + '|' + online + '|' + server.serverName() + '|' + server.online() + '/' + server.maximum()
                + '|' + server.version() + '|'
                + (snapshot.tps() < 0D ? "-" : String.format(Locale.ROOT, "%.1f", Math.min(20D, snapshot.tps())));
    }

    public static MessageEmbed card(final Messages messages, final String lang, final Snapshot snapshot, final boolean online, final Instant now) {
        final ServerInfo.Snapshot server = snapshot.server();
        // Offline cards carry only the title and the state field. Online cards use the green
        // colour that Whois also uses.
        EmbedBuilder card = new EmbedBuilder().setColor(online ? 5614165 : 16733525).setTimestamp(now).setTitle(messages.render(true, lang, "server-info-title", Map.of("server_name", server.serverName()))).addField(messages.get(true, lang, "status-card-state"), messages.get(true, lang, online ? "status-card-online" : "status-card-offline"), true);

        if (online) {
            card.addField(messages.get(true, lang, "server-info-players"), server.online() + "/" + server.maximum(), true).addField(messages.get(true, lang, "server-info-version"), Messages.safeDiscord(server.version()), true);

            if (snapshot.tps() >= 0D) {
                // Uses the same capped one-decimal format as signature, so the displayed value and
                // the fingerprint agree.
                card.addField(messages.get(true, lang, "status-card-tps"), tpsIcon(snapshot.tps()) + " " + String.format(Locale.ROOT, "%.1f", Math.min(20D, snapshot.tps())), true);
            }

            // STARTED is in epoch seconds, which the <t:...:R> form needs so that Discord clients
            // render the uptime relative to now.
            card.addField(messages.get(true, lang, "status-card-uptime"), "<t:" + STARTED + ":R>", true);
        }

        return card.build();
    }

    /** Traffic-light dot for the TPS value: green when healthy, yellow when lagging, red when struggling. */
    static String tpsIcon(final double tps) {
        // For example, 19.5 gives green, 16 gives yellow and 12 gives red; the 18 and 15 bounds
        // are inclusive.
        return tps >= 18D ? "🟢" : tps >= 15D ? "🟡" : "🔴";
    }

    private double tps() {
        return Tps.current(plugin.getServer());
    }

    /**
     * A negative tps means there is no reading, and card then leaves out the TPS field.
     */
    public record Snapshot(ServerInfo.Snapshot server, double tps) {
    }
}
