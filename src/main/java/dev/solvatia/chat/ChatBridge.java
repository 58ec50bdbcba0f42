/*
 * Relays chat between Minecraft players and a Discord channel in both directions, and posts join,
 * quit, death, first-join and advancement notices. Outgoing messages are filtered, rate limited
 * and queued with a snapshot of settings, policy counter, bot session, pause epoch and a five
 * second expiry, then a single-threaded scheduler flushes them one at a time, spaced by the
 * channel slowmode. Incoming Discord messages are checked, de-duplicated for sixty seconds, queued
 * and drained on the main server thread to online players whose stored preference allows inbound
 * chat. invalidate, pause and close bump counters so that anything captured earlier fails every
 * later check and is dropped. Nothing is scheduled for sending until start has run.
 */
package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.ChatSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.IngressLimit;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.util.PluginThreads;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.sticker.StickerItem;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class ChatBridge implements AutoCloseable {
    /**
     * Upper bound on distinct Discord users one outgoing message can ping; mentions() stops
     * collecting once this many are found.
     */
    public static final int MAX_MENTIONS = 3;

    private final SolvaTia plugin;
    private final Ranks ranks;
    private final Clock clock;
    /**
     * Keyed by the Discord author id; outgoingRate is keyed by the player's UUID string.
     * invalidate clears both.
     */
    private final IngressLimit incomingRate;
    private final IngressLimit outgoingRate;

    /**
     * One message ready for delivery. policy, session and expires let current(Outgoing) reject it
     * once the bridge is invalidated, the bot session changes or the expiry passes; username,
     * avatar and body carry the separate webhook form and stay null otherwise.
     */
    public record Outgoing(String text, Integer color, long policy, long session, Instant expires, String username,
                           String avatar, String body, String author, List<String> mentions) {
        public Outgoing {
            // A null list becomes empty and any other list is copied into an immutable one, so a
            // queued message cannot be changed through the caller's list.
            mentions = mentions == null
                    ? List.of()
                    : List.copyOf(mentions);
        }

        /**
         * Leaves every webhook field null; current(Context) uses this form to build a throwaway
         * message just to reuse the shared checks.
         */
        public Outgoing(String text, Integer color, long policy, long session, Instant expires) {
            this(text, color, policy, session, expires, null, null, null);
        }

        public Outgoing(String text, Integer color, long policy, long session, Instant expires, String username,
                        String avatar, String body) {
            this(text, color, policy, session, expires, username, avatar, body, null, List.of());
        }
    }
    /**
     * Snapshot taken by capture() when an event happens, so later checks compare against the
     * settings, counters and session that were in effect at that moment.
     */
    record Context(Settings settings, long policy, long session, Instant expires, long epoch) {}

    /**
     * sender is null for event notices; leave() uses it to drop a departing player's queued chat.
     */
    private record Queued(Outgoing message, Settings settings, UUID sender, long epoch) {}

    /**
     * A Discord message already reduced to plain text and role data, carrying its own snapshot so
     * drain can recheck it on the main thread.
     */
    private record Incoming(String role, int color, String name, String message,
                                   String replyAuthor, long policy, long session, Instant expires, Settings settings,
                                   long epoch, List<ChatText.Attachment> attachments) {}

    /**
     * Both queues are bounded and only ever offered to, so a full queue rejects new items instead
     * of blocking the caller.
     */
    private final ArrayBlockingQueue<Queued> outbound = new ArrayBlockingQueue<>(128);
    private final ArrayBlockingQueue<Incoming> inbound = new ArrayBlockingQueue<>(64);
    /**
     * Message id mapped to the instant it may be forgotten. Every entry gets now plus sixty
     * seconds, so insertion order is expiry order and receive can prune from the front. Guarded by
     * synchronizing on the map.
     */
    private final Map<String, Instant> received = new LinkedHashMap<>();
    private final AtomicLong policy = new AtomicLong();
    /**
     * Each flag marks one pending task: drainScheduled a drain on the main thread, sendScheduled a
     * flush on the worker.
     */
    private final AtomicBoolean drainScheduled = new AtomicBoolean();
    private final AtomicBoolean sendScheduled = new AtomicBoolean();
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            PluginThreads.factory("SolvaTia-chat")
    );
    private final ChatPreferences preferences;
    private volatile boolean inboundPaused;
    private volatile boolean outboundPaused;
    /**
     * Earliest instant flush may deliver again; moved forward after each successful send.
     */
    private volatile Instant nextSend = Instant.EPOCH;
    /**
     * Bumped by pause for its direction, whether pausing or resuming, so items captured before the
     * change are discarded.
     */
    private final AtomicLong inboundEpoch = new AtomicLong();
    private final AtomicLong outboundEpoch = new AtomicLong();
    /**
     * Time the last preference-load failure was logged; compared and swapped so concurrent
     * failures log at most once per minute.
     */
    private final AtomicReference<Instant> preferenceWarning = new AtomicReference<>(Instant.EPOCH);
    private volatile boolean closed;
    private volatile boolean started;
    /**
     * Set fifteen seconds ahead after a delivery failure; offer refuses and wake waits until it
     * passes.
     */
    private volatile Instant pausedUntil = Instant.EPOCH;
    private Instant lastWarning = Instant.EPOCH;

    public ChatBridge(SolvaTia plugin) {
        this.plugin = plugin;
        ranks = new Ranks(plugin);
        clock = plugin.clock();
        incomingRate = new IngressLimit(clock, 5, 2);
        outgoingRate = new IngressLimit(clock, 5, 2);
        preferences = new ChatPreferences(plugin.getDataFolder().toPath().resolve("chat-preferences.db"));
    }

    /**
     * Until started is set, wake returns at once, so offers made earlier only accumulate.
     * Preferences of players already online are loaded so drain can find them cached.
     */
    public void start() {
        started = true;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            load(player.getUniqueId());
        }
        wake();
    }

    /**
     * Schedules a single flush on the worker. The due time is the later of nextSend and
     * pausedUntil, pulled earlier to the soonest queued expiry so expired entries are purged
     * promptly. Example: nextSend three seconds ahead, pausedUntil in the past, one message
     * expiring in one second gives due in one second and a delay of 1000 ms.
     */
    private void wake() {
        // The compareAndSet claims the one pending-flush slot; if a flush is already scheduled,
        // that run reschedules itself afterwards.
        if (!started || closed || outbound.isEmpty() || !sendScheduled.compareAndSet(false, true)) {
            return;
        }
        Instant now = clock.instant();
        Instant due = nextSend.isAfter(pausedUntil)
                ? nextSend
                : pausedUntil;
        for (Queued queued : outbound) {
            if (queued.message().expires().isBefore(due)) {
                due = queued.message().expires();
            }
        }
        // A gap under one millisecond waits 1 ms instead of truncating to zero; a due time already
        // passed runs at once.
        long delay = due.isAfter(now)
                ? Math.max(1, Duration.between(now, due).toMillis())
                : 0;
        try {
            worker.schedule(() -> {
                try {
                    flush();
                } finally {
                    // Releasing the slot and calling wake again in finally keeps the remaining
                    // queue scheduled even if flush throws.
                    sendScheduled.set(false);
                    wake();
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            sendScheduled.set(false);
            if (!closed) {
                throw stopped;
            }
        }
    }

    public CompletableFuture<ChatPreferences.Preference> preference(UUID player) {
        return preferences.get(player);
    }

    public CompletableFuture<ChatPreferences.Preference> preference(UUID player, String direction,
                                                                  boolean enabled) {
        return preferences.set(player, direction, enabled);
    }

    public ChatPreferences.Preference preferencePreview(UUID player) {
        return preferences.peek(player);
    }

    /**
     * Warms the preference cache; a successful result is ignored. previous starts at EPOCH, so the
     * first failure logs; failures at 0 s and 30 s give one warning and one at 60 s logs again.
     */
    public void load(UUID player) {
        preferences.get(player).exceptionally(failure -> {
            Instant previous = preferenceWarning.get();
            Instant now = clock.instant();
            if (!now.isBefore(previous.plusSeconds(60))
                    && preferenceWarning.compareAndSet(previous, now)) {
                plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-chat-preferences", Map.of()));
            }
            return null;
        });
    }

    /**
     * Only chat carrying this sender is removed; event notices have a null sender and stay queued.
     */
    public void leave(UUID player) {
        preferences.leave(player);
        outbound.removeIf(message -> player.equals(message.sender()));
    }

    /**
     * "both" is true only when both directions are paused; any other word returns false.
     */
    public boolean paused(String direction) {
        return switch (direction) {
            case "inbound" -> inboundPaused;
            case "outbound" -> outboundPaused;
            case "both" -> inboundPaused && outboundPaused;
            default -> false;
        };
    }

    /**
     * For "both" both branches run. Each affected direction bumps its epoch and clears its queue
     * even when resuming; an unknown direction returns false and changes nothing.
     */
    public boolean pause(String direction, boolean paused) {
        if (!Set.of("inbound", "outbound", "both").contains(direction)) {
            return false;
        }
        if (!direction.equals("outbound")) {
            inboundPaused = paused;
            inboundEpoch.incrementAndGet();
            inbound.clear();
        }
        if (!direction.equals("inbound")) {
            outboundPaused = paused;
            outboundEpoch.incrementAndGet();
            outbound.clear();
        }
        return true;
    }

    /**
     * Bumping policy makes every Outgoing, Incoming and Context that holds an older value fail its
     * checks, including messages already in flight; queues, rate limits and the de-duplication map
     * are reset with it.
     */
    public void invalidate() {
        policy.incrementAndGet();
        outbound.clear();
        inbound.clear();
        incomingRate.clear();
        outgoingRate.clear();
        synchronized (received) {
            received.clear();
        }
    }

    /**
     * The bot session captured with the message must still be alive, and the channel is read from
     * the current settings rather than the snapshot.
     */
    public boolean current(Outgoing message) {
        return !closed
                && plugin.ready()
                && message.policy() == policy.get()
                && plugin.bot().alive(message.session())
                && plugin.bot().usable()
                && clock.instant().isBefore(message.expires())
                && !plugin.settings().chat().channel().isEmpty();
    }

    /**
     * The expiry is five seconds from capture, and the session is the bot generation at that
     * moment.
     */
    Context capture() {
        return new Context(
                plugin.settings(),
                policy.get(),
                plugin.bot().generation(),
                clock.instant().plusSeconds(5),
                outboundEpoch.get()
        );
    }

    /**
     * Adds the outbound epoch and settings equality to the Outgoing checks, reused through a
     * message with empty text.
     */
    boolean current(Context expected) {
        return expected.epoch() == outboundEpoch.get()
                && same(expected.settings(), plugin.settings())
                && current(new Outgoing(
                "",
                null,
                expected.policy(),
                expected.session(),
                expected.expires()
        ));
    }

    /**
     * Also fails while outbound is paused, so flush discards queued items during a pause.
     */
    private boolean current(Queued queued) {
        return !outboundPaused
                && queued.epoch() == outboundEpoch.get()
                && current(queued.message())
                && same(queued.settings(), plugin.settings());
    }

    /**
     * True only when nothing suppresses the message, at least one public player exists and every
     * public player is a recipient. Example: public players A and B with only A receiving gives
     * false; an empty public set gives false.
     */
    public static boolean publicChat(boolean cancelled, boolean hidden, boolean muted,
                                     Set<UUID> recipients,
                                     Set<UUID> publicPlayers) {
        return !cancelled
                && !hidden
                && !muted
                && !publicPlayers.isEmpty()
                && recipients.containsAll(publicPlayers);
    }

    public static boolean hidden(Player player) {
        return flag(player, "vanished")
                || flag(player, "hidden")
                || flag(player, "solvatia-hidden");
    }

    public static boolean muted(Player player) {
        return flag(player, "muted") || flag(player, "solvatia-muted");
    }

    /**
     * Several values can sit under one metadata name; any value that reads as true counts.
     */
    private static boolean flag(Player player, String name) {
        if (!player.hasMetadata(name)) {
            return false;
        }
        for (MetadataValue value : player.getMetadata(name)) {
            if (value.asBoolean()) {
                return true;
            }
        }
        return false;
    }

    static boolean same(Settings left, Settings right) {
        // Two nulls count as equal; otherwise equals decides.
        return left == right || left != null && left.equals(right);
    }

    /**
     * A single other online player who cannot see this player makes them not visible.
     */
    public boolean visible(Player player) {
        if (hidden(player)) {
            return false;
        }
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            if (!viewer.getUniqueId().equals(player.getUniqueId()) && !viewer.canSee(player)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The killer, if any, must also be visible, and a team death-message option other than ALWAYS
     * suppresses the post. The message is also suppressed when its plain text contains the name of
     * any online player who is not visible.
     */
    public boolean publicDeath(Player player, String message) {
        if (!visible(player) || player.getKiller() != null && !visible(player.getKiller())) {
            return false;
        }
        Scoreboard board = player.getScoreboard();
        Team team = board == null ? null : board.getEntryTeam(player.getName());
        if (team != null && team.getOption(Team.Option.DEATH_MESSAGE_VISIBILITY) != Team.OptionStatus.ALWAYS) {
            return false;
        }
        String plain = ChatText.plain(message, 1200);
        for (Player other : plugin.getServer().getOnlinePlayers()) {
            if (!visible(other) && plain.contains(other.getName())) {
                return false;
            }
        }
        return true;
    }

    public void minecraft(Player player, String content) {
        minecraft(player, content, capture());
    }

    /**
     * Every failed gate returns silently without queuing anything.
     */
    void minecraft(Player player, String content, Context expected) {
        if (outboundPaused || !current(expected)
                || !expected.settings().chat().toDiscord()
                || !player.isOnline()
                || !visible(player)
                || muted(player)
                || !player.hasPermission("solvatia.chat.send")) {
            return;
        }

        String message = ChatText.plain(content, 800);
        if (message.isEmpty()
                || ChatText.blocked(message, expected.settings().chat().blockedWords())
                || !outgoingRate.admit(player.getUniqueId().toString())) {
            return;
        }

        String role = ranks.rank(player);
        String display = ChatText.discord(
                template("chat-to-discord"),
                role,
                player.getName(),
                message
        );
        // Resolved only when mentions are enabled in the captured settings; otherwise no one is
        // pinged.
        Map<String, String> mentions = expected.settings().chat().mentions()
                ? mentions(player, message)
                : Map.of();
        // In webhook mode the queued message carries both the formatted display text and the
        // separate name, avatar and body, each with mentions applied.
        if (expected.settings().chat().webhook()) {
            offer(ChatText.mention(display, mentions), null, expected, player.getUniqueId(),
                    ChatText.webhookName(role, player.getName()),
                    ChatText.avatar(
                            expected.settings().chat().avatar(),
                            player.getUniqueId(),
                            player.getName()
                    ),
                    ChatText.mention(ChatText.webhookBody(message), mentions), null,
                    mentions.values());
            return;
        }
        offer(ChatText.mention(display, mentions), null, expected, player.getUniqueId(), null, null, null, null,
                mentions.values());
    }

    /**
     * Names are taken in message order. Exact-name lookups that fail, the sender and invisible
     * players are skipped, and the LinkedHashMap keeps the first-found order of the resolved
     * Discord ids.
     */
    Map<String, String> mentions(Player sender, String message) {
        Map<String, String> found = new LinkedHashMap<>();
        for (String name : ChatText.mentionNames(message)) {
            // Checked before each name, so at most MAX_MENTIONS entries are ever added.
            if (found.size() >= MAX_MENTIONS) {
                break;
            }
            Player target = plugin.getServer().getPlayerExact(name);
            if (target == null || target.equals(sender) || !visible(target)) {
                continue;
            }
            // Only the cached link is consulted, and the id must pass the snowflake check and not
            // already be present, so two names linked to one account ping once.
            plugin.cachedLink(target.getUniqueId()).ifPresent(link -> {
                if (!Settings.snowflake(link.discord()) || found.containsValue(link.discord())) {
                    return;
                }
                found.put(name, link.discord());
            });
        }
        return found;
    }

    public void event(String type, Player player, String message) {
        event(type, player, message, capture());
    }

    /**
     * Unknown types map to disabled and return early, so the death colour in the default branch is
     * reached only for "death".
     */
    void event(String type, Player player, String message, Context expected) {
        if (!current(expected)) {
            return;
        }
        ChatSettings settings = expected.settings().chat();
        boolean enabled = switch (type) {
            case "join" -> settings.join();
            case "quit" -> settings.quit();
            case "death" -> settings.death();
            case "first-join" -> settings.firstJoin();
            case "advancement" -> settings.advancement();
            default -> false;
        };
        if (!enabled || !visible(player)) {
            return;
        }

        int color = switch (type) {
            case "join" -> settings.joinColor();
            case "quit" -> settings.quitColor();
            case "first-join" -> settings.firstJoinColor();
            case "advancement" -> settings.advancementColor();
            default -> settings.deathColor();
        };
        // Advancements use their own formatter and template; every other type reads the template
        // keyed "chat-" plus the type.
        String content = type.equals("advancement")
                ? ChatText.advancement(
                template("chat-advancement"),
                player.getName(),
                message
        )
                : ChatText.event(
                template("chat-" + type),
                player.getName(),
                message
        );
        // Webhook notices set the author to the player's name and leave sender null, so leave()
        // does not remove them.
        if (settings.webhook()) {
            offer(content, color, expected, null, null,
                    ChatText.avatar(settings.avatar(), player.getUniqueId(), player.getName()),
                    null, ChatText.plain(player.getName(), 64), List.of());
            return;
        }
        offer(content, color, expected);
    }

    private String template(String key) {
        return plugin.messages().get(true, plugin.bot().activeLanguage(), key);
    }

    public boolean offer(String body, Integer color) {
        return offer(body, color, capture());
    }

    private boolean offer(String body, Integer color, Context expected) {
        return offer(body, color, expected, null);
    }

    private boolean offer(String body, Integer color, Context expected, UUID sender) {
        return offer(body, color, expected, sender, null, null, null);
    }

    private boolean offer(String body, Integer color, Context expected, UUID sender,
                          String username, String avatar, String externalBody) {
        return offer(body, color, expected, sender, username, avatar, externalBody, null, List.of());
    }

    /**
     * The first gate covers cases where nothing can be delivered and empties the whole queue too.
     * The second refuses only this message: a stale context, blank body or body over 1900
     * characters leaves the queue as it is. wake runs only after a successful enqueue.
     */
    private boolean offer(String body, Integer color, Context expected, UUID sender,
                          String username, String avatar, String externalBody, String author,
                          Collection<String> mentions) {
        long admittedPolicy = expected.policy();
        Settings admitted = expected.settings();
        if (closed || outboundPaused || !plugin.ready()
                || !plugin.bot().usable()
                || admitted.chat().channel().isEmpty()
                || clock.instant().isBefore(pausedUntil)) {
            outbound.clear();
            return false;
        }
        if (!current(expected) || body.isBlank() || body.length() > 1900) {
            return false;
        }

        // Returns false when the queue already holds 128 messages.
        boolean result = outbound.offer(new Queued(
                new Outgoing(body, color, admittedPolicy, expected.session(),
                        expected.expires(), username, avatar, externalBody, author,
                        List.copyOf(mentions)),
                admitted, sender, expected.epoch()));
        if (result) {
            wake();
        }
        return result;
    }

    /**
     * Synchronized so that nextSend, pausedUntil and lastWarning are updated by one flush at a time.
     * lastWarning relies on this, since it is not volatile.
     */
    public synchronized void flush() {
        // Stale messages are purged first so the poll below returns a live one where possible.
        outbound.removeIf(message -> !current(message));
        // Still inside the send gap; nothing is polled, and the worker's wake reschedules for
        // nextSend.
        if (clock.instant().isBefore(nextSend)) {
            return;
        }
        Queued message = outbound.poll();
        if (message == null) {
            return;
        }
        // Rechecked because state can change between the purge and the poll; an unusable bot
        // invalidates everything queued.
        if (!current(message)) {
            if (!plugin.bot().usable()) {
                invalidate();
            }
            return;
        }
        try {
            // sendChat receives a check so it can test the message's validity again itself.
            plugin.bot().sendChat(message.message(), () -> current(message));
            // The gap is the channel slowmode or 500 ms, whichever is longer: slowmode 3 gives
            // 3000 ms and slowmode 0 gives 500 ms.
            nextSend = clock.instant().plusMillis(Math.max(
                    500,
                    TimeUnit.SECONDS.toMillis(plugin.bot().chatSlowmodeSeconds())
            ));
        } catch (Exception failure) {
            // Any failure drops all queued traffic and backs off for fifteen seconds; the warning
            // is logged at most once per sixty seconds.
            invalidate();
            pausedUntil = clock.instant().plusSeconds(15);
            if (!clock.instant().isBefore(lastWarning.plusSeconds(60))) {
                lastWarning = clock.instant();
                plugin.getLogger().warning(ConsoleDiagnostics.text(
                        plugin,
                        "error-chat-delivery",
                        Map.of()
                ));
            }
        }
    }

    /**
     * Ignores the public role and managed roles, then takes the highest position; returns null
     * when none remain.
     */
    public static Role highestRole(List<Role> roles) {
        return roles.stream()
                .filter(role -> !role.isPublicRole() && !role.isManaged())
                .max(Comparator.comparingInt(Role::getPosition))
                .orElse(null);
    }

    /**
     * A missing role yields colour 0.
     */
    public static int primaryRoleColor(Role role) {
        return role == null ? 0 : role.getColors().getPrimaryRaw();
    }

    /**
     * Fresh means within the window the caller computed; content starting with the bot prefix is
     * treated as a command and excluded.
     */
    public static boolean human(boolean bot, boolean webhook, boolean fresh,
                                String content, String prefix) {
        return !bot && !webhook && fresh && !content.isBlank()
                && !content.startsWith(prefix);
    }

    /**
     * Files come before stickers and both share the MAX_ATTACHMENTS cap. The cap is applied before
     * the URL filter, so the result can hold fewer entries even when more were present.
     */
    public static List<ChatText.Attachment> attachments(Message message) {
        List<ChatText.Attachment> values = new ArrayList<>();
        for (Message.Attachment attachment : message.getAttachments()) {
            if (values.size() >= ChatText.MAX_ATTACHMENTS) {
                break;
            }
            values.add(new ChatText.Attachment(
                    attachment.isImage() ? "image" : attachment.isVideo() ? "video" : "file",
                    attachment.getFileName(), attachment.getUrl()));
        }
        for (StickerItem sticker : message.getStickers()) {
            if (values.size() >= ChatText.MAX_ATTACHMENTS) {
                break;
            }
            values.add(new ChatText.Attachment("sticker", sticker.getName(), sticker.getIconUrl()));
        }
        values.removeIf(value -> !ChatText.discordMedia(value.url()));
        return List.copyOf(values);
    }

    public void receive(MessageReceivedEvent event, long session) {
        // Policy, epoch and settings are read first so the recheck after processing detects any
        // change made meanwhile.
        long admittedPolicy = policy.get();
        long epoch = inboundEpoch.get();
        Settings settings = plugin.settings();
        String content = event.getMessage().getContentRaw();
        Instant created = event.getMessage().getTimeCreated().toInstant();
        List<ChatText.Attachment> files = settings.chat().attachments()
                ? attachments(event.getMessage())
                : List.of();
        // Messages that only carry attachments still pass the blank-content check.
        String checked = content.isBlank() && !files.isEmpty() ? "\u200b" : content;
        // The message must come from the configured guild and channel, be created within five
        // seconds either side of now, and the bot must have message content enabled.
        if (closed
                || inboundPaused
                || !settings.chat().toMinecraft()
                || !event.isFromGuild()
                || !event.getGuild().getId().equals(plugin.bot().applied().guild())
                || !event.getChannel().getId().equals(settings.chat().channel())
                || event.getMember() == null
                || !human(
                        event.getAuthor().isBot(),
                        event.isWebhookMessage(),
                        !created.isBefore(clock.instant().minusSeconds(5))
                                && !created.isAfter(clock.instant().plusSeconds(5)),
                        checked,
                        settings.botPrefix()
                )
                || !plugin.bot().content()
                || !plugin.bot().alive(session)) {
            return;
        }
        // De-duplicates message ids for sixty seconds.
        synchronized (received) {
            Instant now = clock.instant();
            Iterator<Instant> expired = received.values().iterator();
            // Stops at the first unexpired entry, since later entries expire later.
            while (expired.hasNext() && !now.isBefore(expired.next())) {
                expired.remove();
            }
            // A repeat id is dropped, and so is any new id while 4096 ids are still remembered.
            if (received.containsKey(event.getMessageId()) || received.size() >= 4096) {
                return;
            }
            received.put(event.getMessageId(), clock.instant().plusSeconds(60));
        }

        Role role = highestRole(event.getMember().getRoles());
        // Checks above used the raw content, while the shown body uses display content and is
        // reduced to plain text.
        String body = ChatText.plain(event.getMessage().getContentDisplay(), 800);
        // An attachment-only message passes with an empty body; the rate limit is per Discord
        // author and is consulted last.
        if ((body.isEmpty() && files.isEmpty())
                || ChatText.blocked(body, settings.chat().blockedWords())
                || !incomingRate.admit(event.getAuthor().getId())) {
            return;
        }
        Message reply = event.getMessage().getReferencedMessage();
        // Empty when the message is not a reply.
        String replyAuthor = reply == null
                ? ""
                : ChatText.plain(reply.getAuthor().getName(), 64);
        Incoming incoming = new Incoming(
                role == null ? "" : ChatText.plain(role.getName(), 64),
                primaryRoleColor(role),
                ChatText.plain(event.getMember().getEffectiveName(), 64),
                body,
                replyAuthor,
                admittedPolicy,
                session,
                clock.instant().plusSeconds(5),
                settings,
                epoch,
                files
        );
        // State may have changed while the Incoming was built, so the snapshot is compared again
        // and stale messages dropped before queuing.
        if (closed
                || inboundPaused
                || epoch != inboundEpoch.get()
                || admittedPolicy != policy.get()
                || !same(settings, plugin.settings())
                || !plugin.bot().alive(session)) {
            return;
        }
        // A drain is scheduled only when the message was queued and none is already pending.
        if (inbound.offer(incoming) && drainScheduled.compareAndSet(false, true)) {
            plugin.onMain(this::drain);
        }
    }

    /**
     * Runs on the main thread. At most 64 messages per run; the finally block schedules another
     * run if more remain. Each message is rechecked against the current state, and stale ones are
     * skipped.
     */
    private void drain() {
        try {
            for (int i = 0; i < 64; i++) {
                Incoming message = inbound.poll();
                if (message == null) {
                    return;
                }
                if (closed
                        || inboundPaused
                        || message.epoch() != inboundEpoch.get()
                        || !plugin.ready()
                        || !plugin.settings().chat().toMinecraft()
                        || message.policy() != policy.get()
                        || !same(message.settings(), plugin.settings())
                        || !plugin.bot().alive(message.session())
                        || !plugin.bot().usable()
                        || !clock.instant().isBefore(message.expires())) {
                    continue;
                }
                TextComponent component = ChatText.minecraft(
                        template("chat-to-minecraft"),
                        message.role(),
                        message.color(),
                        message.name(),
                        message.message(),
                        message.replyAuthor()
                );
                if (!message.attachments().isEmpty()) {
                    String language = plugin.bot().activeLanguage();
                    ChatText.attachments(
                            component,
                            message.attachments(),
                            kind -> plugin.messages().get(false, language, "chat-attachment-" + kind),
                            plugin.messages().get(false, language, "chat-attachment-hover")
                    );
                }
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    ChatPreferences.Preference preference = preferences.peek(player.getUniqueId());
                    // A player whose preference is not cached yet triggers a load and misses this
                    // message.
                    if (preference == null) {
                        load(player.getUniqueId());
                        continue;
                    }
                    if (preference.inbound()
                            && player.hasPermission("solvatia.chat.receive")) {
                        player.spigot().sendMessage(component);
                    }
                }
            }
        } finally {
            // The flag is cleared before the emptiness check so a message queued while receive's
            // compareAndSet failed is not left waiting without a drain.
            drainScheduled.set(false);
            if (!inbound.isEmpty() && drainScheduled.compareAndSet(false, true)) {
                plugin.onMain(this::drain);
            }
        }
    }

    /**
     * Counts pending messages in both directions.
     */
    public int queued() {
        return outbound.size() + inbound.size();
    }

    @Override
    public void close() {
        // closed is set first so concurrent checks fail before the queues are cleared and the
        // worker is stopped; shutdownNow also interrupts a flush that is running.
        closed = true;
        invalidate();
        worker.shutdownNow();
        preferences.close();
    }
}
