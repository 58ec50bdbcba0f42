/*
 * Keeps the bot's presence and a channel topic in line with live server readings on a repeating
 * timer. refresh starts or stops that timer from settings; each tick captures a Reading, renders
 * templates and passes the text to updatePresence and updateTopic. Each of those skips repeated
 * work by caching the last value it applied. Topic edits run on the plugin executor, are
 * rate-limited by nextTopic and are kept to one at a time by topicBusy. offline stops the timer
 * and makes one final, time-limited attempt to mark the topic offline.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.BridgeSettings;
import dev.solvatia.language.Messages;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;
import dev.solvatia.util.Tps;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

public final class ServerActivity {
    private final SolvaTia plugin;

    /** A captured server reading used to render presence and topic templates. */
    public record Reading(int online, int maximum, double tps, String version) {}

    /**
     * Set while a topic edit is in flight so that ticks cannot queue a second one.
     */
    private final AtomicBoolean topicBusy = new AtomicBoolean();
    private Tasks.Task task;
    /**
     * The last applied type and text joined by a newline; null when nothing is set.
     */
    private volatile String presence;
    /**
     * The client the presence was applied to, so a different client instance triggers a resend
     * even when the text is unchanged.
     */
    private volatile JDA presenceClient;
    private volatile String topic;
    private volatile String topicChannel;
    /**
     * Earliest instant the next unforced topic edit may start; EPOCH lets the first one through at
     * once.
     */
    private volatile Instant nextTopic = Instant.EPOCH;

    public ServerActivity(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public synchronized void refresh() {
        BridgeSettings settings = plugin.settings().bridge();
        boolean wanted = settings.presence().enabled() || settings.topic().enabled();
        // Clears the activity only if this class set one.
        if (!settings.presence().enabled() && presence != null) clearPresence();
        // Resetting the cached topic and nextTopic means that re-enabling the topic pushes it
        // again straight away.
        if (!settings.topic().enabled()) {
            topic = null;
            topicChannel = null;
            nextTopic = Instant.EPOCH;
        }
        // Starts one timer with a first delay of 200 and a period of 1,200, in the units
        // globalTimer uses; the null check stops a second timer from starting on repeated
        // refreshes.
        if (wanted && task == null) task = plugin.tasks().globalTimer(this::tick, 200L, 1_200L);
        else if (!wanted && task != null) {
            task.cancel();
            task = null;
        }
    }

    public synchronized void close() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public static String presenceText(Messages messages, String language, Reading reading) {
        // Presence text is clipped to 128 chars.
        return clip(messages.render(true, language, "presence-players", values(reading)), 128);
    }

    public static String topicText(Messages messages, String language, Reading reading, boolean live) {
        // The offline topic comes from a fixed message with no placeholders; the live one is
        // rendered from the reading. Either is clipped to 1,024 chars.
        return clip(live ? messages.render(true, language, "channel-topic", values(reading))
                : messages.get(true, language, "channel-topic-offline"), 1_024);
    }

    private static Map<String, String> values(Reading reading) {
        return Map.of(
                "online", Integer.toString(reading.online()),
                "max", Integer.toString(reading.maximum()),
                "tps", reading.tps() < 0 ? "-" : String.format(Locale.ROOT, "%.1f",
                        Math.min(20, reading.tps())),
                "version", reading.version());
    }

    private static String clip(String text, int limit) {
        String plain = text.replace('\n', ' ').strip();
        // Newlines become spaces so the result stays on one line; text longer than limit keeps
        // limit - 1 chars plus an ellipsis, exactly limit in total.
        return plain.length() > limit ? plain.substring(0, limit - 1) + "…" : plain;
    }

    public static Activity activity(String type, String text) {
        return switch (type) {
            case "playing" -> Activity.playing(text);
            case "listening" -> Activity.listening(text);
            case "competing" -> Activity.competing(text);
            // Any unrecognised type falls back to watching.
            default -> Activity.watching(text);
        };
    }

    private void tick() {
        // Does nothing until the plugin is ready and the bot exists and is usable, so early ticks
        // are harmless.
        if (!plugin.ready() || plugin.bot() == null || !plugin.bot().usable()) return;
        BridgeSettings settings = plugin.settings().bridge();
        if (!settings.presence().enabled() && !settings.topic().enabled()) return;
        ServerInfo.Snapshot server = ServerInfo.capture(plugin);
        Reading reading = new Reading(server.online(), server.maximum(),
                Tps.current(plugin.getServer()), server.version());
        String language = plugin.bot().activeLanguage();
        if (settings.presence().enabled()) updatePresence(settings.presence().type(),
                presenceText(plugin.messages(), language, reading));
        if (settings.topic().enabled()) updateTopic(settings,
                topicText(plugin.messages(), language, reading, true), false);
    }

    void updatePresence(String type, String text) {
        JDA client = plugin.bot().client();
        if (client == null) return;
        // Both type and text form the cache key, so changing either one resends the activity.
        String key = type + '\n' + text;
        if (key.equals(presence) && client == presenceClient) return;
        client.getPresence().setActivity(activity(type, text));
        presence = key;
        presenceClient = client;
    }

    private void clearPresence() {
        JDA client = plugin.bot() == null ? null : plugin.bot().client();
        // Only the client that received the activity is told to clear it; the caches are reset
        // either way.
        if (client != null && client == presenceClient) client.getPresence().setActivity(null);
        presence = null;
        presenceClient = null;
    }

    void updateTopic(BridgeSettings settings, String text, boolean force) {
        String channel = settings.topicChannel(plugin.settings().chat().channel());
        if (channel.isEmpty()) return;
        Instant now = plugin.clock().instant();
        // Unless forced, an unchanged text and channel or an unexpired interval skips the edit.
        // The busy flag is claimed last and only when every earlier check passes, so a skipped
        // call never holds it.
        if (!force && (text.equals(topic) && channel.equals(topicChannel) || now.isBefore(nextTopic))
                || !topicBusy.compareAndSet(false, true)) return;
        // The next slot is booked before the edit runs, so a failed edit also waits out the
        // interval; 10 minutes gives now plus 600 seconds.
        nextTopic = now.plusSeconds(settings.topic().intervalMinutes() * 60L);
        plugin.submit(() -> {
            try {
                publishTopic(channel, text);
                // The cache is updated only after publishTopic returns, so a failed edit is
                // retried on a later tick.
                topic = text;
                topicChannel = channel;
            } finally {
                topicBusy.set(false);
            }
            return null;
        }).exceptionally(error -> {
            // Also frees the flag here, since a failure can reach this handler without passing
            // through the finally above.
            topicBusy.set(false);
            plugin.error(error);
            return null;
        });
    }

    private void publishTopic(String channelId, String text) throws Exception {
        TextChannel channel = plugin.bot().channel(channelId);
        // Missing permissions raise an error, which reaches plugin.error through updateTopic's
        // handler.
        if (!channel.getGuild().getSelfMember().hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MANAGE_CHANNEL))
            throw new IllegalStateException("Channel topic needs Manage Channels");
        // Skips the edit when the channel already shows this text.
        if (!text.equals(channel.getTopic()))
            plugin.bot().await(channel.getManager().setTopic(text));
    }

    public void offline() {
        close();
        try {
            // Any missing settings, bot or topic channel ends the attempt quietly, and stray
            // runtime errors are swallowed, so shutdown carries on.
            if (plugin.settings() == null || !plugin.settings().bridge().topic().enabled()
            || plugin.bot() == null || !plugin.bot().usable()) return;
            String channel = plugin.settings().bridge().topicChannel(plugin.settings().chat().channel());
            if (channel.isEmpty()) return;
            String text = topicText(plugin.messages(), plugin.bot().activeLanguage(),
                    new Reading(0, 0, -1, ""), false);
            // A dedicated single thread is used so the blocking edit can be abandoned after 1,500
            // ms and the thread shut down whatever the outcome.
            ExecutorService worker = Executors.newSingleThreadExecutor(
                    PluginThreads.factory("SolvaTia-channel-topic"));
            try {
                worker.submit(() -> {
                    publishTopic(channel, text);
                    return null;
                }).get(1_500, TimeUnit.MILLISECONDS);
            } catch (Exception offline) {
                plugin.getLogger().info("The channel topic could not be marked offline before shutdown.");
            } finally {
                worker.shutdownNow();
            }
        } catch (RuntimeException ignored) {}
    }
}
