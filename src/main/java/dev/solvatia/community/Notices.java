/*
 * Sends community notices to in-game players and a Discord channel: a one-shot startup card,
 * repeating scheduled templates and on-demand templates. A Bukkit timer drives tick, which sends
 * the startup card within two minutes of serverLoaded and publishes at most one due schedule per
 * call, keeping next-fire instants in due. Each send captures the current Settings, then re-checks
 * them, closed, the bot session, a five-second expiry and any suspension before delivery, so a
 * reload, shutdown or pause drops queued notices. The due map is guarded by synchronizing on it.
 */
package dev.solvatia.community;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.config.ToolsSettings;
import dev.solvatia.discord.Cards;
import dev.solvatia.language.Messages;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class Notices implements AutoCloseable {
    private final SolvaTia plugin;
    /**
     * Next fire instant per schedule; keys missing from the current settings are pruned on each
     * tick.
     */
    private final Map<ToolsSettings.Schedule, Instant> due = new LinkedHashMap<>();
    /**
     * Instant.MIN lets the first scheduled notice pass the one-second spacing check.
     */
    private Instant lastScheduled = Instant.MIN;
    /**
     * Scheduled notices are held while now is before this; resume resets it to EPOCH, which lies
     * before any normal current time.
     */
    private volatile Instant suspended = Instant.EPOCH;
    private BukkitTask timer;
    private volatile boolean closed;
    /**
     * serverLoaded arms the startup card with a deadline, and tick sends it at most once, setting
     * startSent.
     */
    private volatile boolean startEligible;
    private volatile boolean startSent;
    private volatile Instant startDeadline = Instant.EPOCH;

    public Notices(SolvaTia plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Runs tick on the main thread after 20 ticks and then every 20 ticks; nothing scheduled
        // or startup-related fires until start is called.
        timer = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 20, 20);
    }

    public void serverLoaded() {
        if (!startSent) {
            startEligible = true;
            // Calling again before the card is sent moves the deadline; if tick never sees
            // readiness within 120 seconds, the card is skipped.
            startDeadline = plugin.clock().instant().plusSeconds(120);
        }
    }

    public void suspend(int minutes) {
        // Allows 1 to 10,080 minutes, up to seven days; 60L keeps the product in long.
        if (minutes < 1 || minutes > 10_080) throw new IllegalArgumentException();
        suspended = plugin.clock().instant().plusSeconds(minutes * 60L);
    }

    public void resume() {
        suspended = Instant.EPOCH;
    }

    public void refresh() {
        synchronized (due) {
            // Dropping all timings makes each schedule restart its interval on the next tick.
            due.clear();
        }
    }

    private void tick() {
        if (closed || !plugin.ready()) return;
        Instant now = plugin.clock().instant();
        ToolsSettings s = plugin.settings().tools();
        if (startEligible && !startSent && now.isBefore(startDeadline) && s.startup() && plugin.bot().usable()) {
            startSent = true;
            String text = plugin.messages().render(true, plugin.bot().activeLanguage(), "server-started",
                    Map.of("server_name", plugin.settings().serverName()));
            sendDiscord(text, 0x55aa55, plugin.settings());
        }
        synchronized (due) {
            // Disabling scheduling forgets all timings, so re-enabling starts fresh intervals.
            if (!s.scheduled()) {
                due.clear();
                return;
            }
            due.keySet().retainAll(s.schedules());
            ToolsSettings.Schedule selected = null;
            Instant earliest = Instant.MAX;
            for (ToolsSettings.Schedule schedule : s.schedules()) {
                // A schedule seen for the first time fires one full interval later, e.g. 600
                // seconds gives ten minutes from now.
                Instant next = due.computeIfAbsent(schedule, k -> now.plusSeconds(k.seconds()));
                if (now.isBefore(next)) continue;
                // Skipped while suspended or when missed by more than 30 seconds; rescheduled instead
                if (now.isBefore(suspended) || now.isAfter(next.plusSeconds(30))) {
                    due.put(schedule, now.plusSeconds(schedule.seconds()));
                    continue;
                }
                // Among due schedules the oldest deadline wins; the rest stay due for later ticks.
                if (next.isBefore(earliest)) {
                    selected = schedule;
                    earliest = next;
                }
            }
            // At most one scheduled notice per second; a schedule left waiting fires on a later
            // tick unless it is by then more than 30 seconds late and gets rescheduled.
            if (selected == null || now.isBefore(lastScheduled.plusSeconds(1))) return;
            lastScheduled = now;
            // The next run counts from now, not from the old deadline, so missed runs are not made
            // up.
            due.put(selected, now.plusSeconds(selected.seconds()));
            publish(template(selected.template()), selected.target(), true);
        }
    }

    public String template(String name) {
        String text = plugin.settings().tools().templates().get(name);
        if (text == null) {
            // An unknown template name throws instead of publishing nothing.
            throw new IllegalArgumentException();
        }
        // Unchanged default templates are replaced by the localized message
        if ((name.equals("maintenance") && text.equals("Maintenance will begin shortly."))
                || (name.equals("restart") && text.equals("The server will restart shortly."))) {
            String language = plugin.bot().activeLanguage();
            // Falls back to the configured bot language when the bot reports none.
            if (language == null || language.isEmpty()) language = plugin.settings().botLanguage();
            return plugin.messages().get(true, language, "notice-" + name);
        }
        return text;
    }

    public String preview(String name, boolean discord) {
        String text = template(name);
        return discord ? Messages.safeDiscord(text) : Messages.safeMinecraft(text);
    }

    public void publishTemplate(String name, String target) {
        publish(template(name), target);
    }

    private void publish(String text, String target) {
        publish(text, target, false);
    }

    private void publish(String text, String target, boolean scheduled) {
        // Unknown targets are dropped silently; "both" passes both branches below.
        if (closed || !plugin.ready() || !Set.of("both", "minecraft", "discord").contains(target)) return;
        // Captured so delayed work can detect a reload by comparing it with the current settings.
        Settings captured = plugin.settings();
        if (!target.equals("discord")) {
            plugin.onMain(() -> {
                // Re-checked on the main thread, since a reload, close or new suspension may have
                // happened after queuing.
                if (closed || !captured.equals(plugin.settings()) || (scheduled && plugin.clock().instant().isBefore(suspended))) return;
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    plugin.message(player, "community-notice", Map.of("text", text));
                }
            });
        }
        // Only the Discord copy is passed through safeDiscord here.
        if (!target.equals("minecraft")) sendDiscord(Messages.safeDiscord(text), Cards.BLURPLE, captured, scheduled);
    }

    private void sendDiscord(String text, int color, Settings settings) {
        sendDiscord(text, color, settings, false);
    }

    private boolean connected(Settings settings) {
        // True only when the bot is usable and applied to the guild these settings name.
        return plugin.bot().usable() && plugin.bot().applied() != null && settings.guild().equals(plugin.bot().applied().guild());
    }

    private void sendDiscord(String text, int color, Settings settings, boolean scheduled) {
        // With no channel configured or a bot on another guild, nothing is sent.
        if (settings.tools().channel().isEmpty() || !connected(settings)) return;
        // Generation and a five-second expiry tie the send to this bot session; a reconnect or
        // slow queue makes it stale.
        long session = plugin.bot().generation();
        Instant expires = plugin.clock().instant().plusSeconds(5);
        plugin.submit(() -> {
            // Conditions are checked again inside the submitted task, as state may change while it
            // waits.
            if (closed || !settings.equals(plugin.settings()) || !plugin.clock().instant().isBefore(expires)
                    || !plugin.bot().alive(session) || !connected(settings)
                    || (scheduled && plugin.clock().instant().isBefore(suspended))) return null;
            plugin.bot().validateChannel(settings.tools().channel(), false);
            // An empty allowed-mentions list keeps the notice from pinging anyone.
            plugin.bot().channel(settings.tools().channel()).sendMessageEmbeds(new EmbedBuilder()
                            .setColor(color).setDescription(text).build())
                    .setAllowedMentions(List.of())
                    .mentionRepliedUser(false)
                    .setCheck(() -> !closed && settings.equals(plugin.settings()) && connected(settings)
                            && (!scheduled || !plugin.clock().instant().isBefore(suspended))
                            && plugin.bot().alive(session) && plugin.clock().instant().isBefore(expires))
                    .timeout(5, TimeUnit.SECONDS).queue(v -> {}, plugin::error);
            return null;
        }).exceptionally(e -> {
            // Errors thrown in the task are logged; send failures reach plugin::error through the
            // queue callback.
            plugin.error(e);
            return null;
        });
    }

    @Override
    public void close() {
        // Set first so main-thread and Discord tasks already queued bail out, then the timer stops
        // and timings are dropped.
        closed = true;
        if (timer != null) timer.cancel();
        synchronized (due) {
            due.clear();
        }
    }
}
