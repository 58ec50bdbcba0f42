/*
 * Forwards player chat, joins, first joins, advancements, quits and deaths from Minecraft to
 * plugin.chat(), with every listener at MONITOR priority and the forwarding call made on the main
 * thread through plugin.onMain. Chat reaches it either through the Bukkit AsyncPlayerChatEvent
 * handler or, once register() finds Paper's AsyncChatEvent, through a reflective adapter; the
 * paper flag silences the Bukkit handler so a message is not forwarded by both paths. Every chat
 * event and every deferred event first passes first(), an identity-based dedupe shared by all
 * threads. A ChatBridge.Context captured on the event thread must still be current when the
 * main-thread task runs. Chat is sent only while compatible() finds no other plugin's listeners on
 * the chat handler lists.
 */
package dev.solvatia.chat;

import dev.solvatia.SolvaTia;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.GameRule;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredListener;

public final class ChatEvents implements Listener {
    private final SolvaTia plugin;
    /**
     * Identity set, so two distinct but equal events are still tracked separately; first() keeps
     * it bounded using the order deque.
     */
    private final Set<Event> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Deque<Event> order = new ArrayDeque<>();
    /**
     * Volatile because the async chat threads read these flags while register() and paper() write
     * them.
     */
    private volatile boolean paper, adapterFailed;
    private boolean warned;
    private boolean conflictWarned;
    private volatile HandlerList paperHandlers, synchronousPaperHandlers;
    /**
     * Handler arrays seen by the last blockers() call, kept in the same index order as its current
     * array; bakedBlockers holds the names built from them.
     */
    private RegisteredListener[][] bakedHandlers;
    private List<String> bakedBlockers = List.of();
    private volatile Object plainSerializer;

    public ChatEvents(SolvaTia plugin) { this.plugin = plugin; }

    public void register() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        try {
            // Looked up by name, so the plugin still loads without Paper's classes;
            // ClassNotFoundException then means the Bukkit path is used.
            final Class<?> type = Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            paperHandlers = (HandlerList) type.getMethod("getHandlerList").invoke(null);
            final Class<?> sync = Class.forName("io.papermc.paper.event.player.ChatEvent");
            synchronousPaperHandlers = (HandlerList) sync.getMethod("getHandlerList").invoke(null);
            // The final true is ignoreCancelled, so cancelled Paper chat never reaches paper();
            // the executor lambda sends each event there.
            plugin.getServer().getPluginManager().registerEvent((Class<? extends org.bukkit.event.Event>) type, this, EventPriority.MONITOR,
                    (listener, event) -> paper(event), plugin, true);
            // Set only after registration succeeds; until then the Bukkit legacy handler still
            // forwards chat.
            paper = true;
        } catch (final ClassNotFoundException missing) {
            paper = false;
        } catch (final ReflectiveOperationException | LinkageError failure) {
            // Paper is present but the lookup or registration failed, so paper stays true to
            // silence the legacy handler, and adapterFailed makes paper() drop everything and
            // problem() report the adapter message.
            paper = true; adapterFailed = true; plugin.warn("setup-chat-adapter");
        }
    }

    /**
     * True only the first time a given event instance is seen; synchronized because chat arrives
     * on async threads. Once 512 events are tracked, each new one evicts the oldest: the 513th add
     * forgets the 1st.
     */
    private synchronized boolean first(final Event event) {
        if (!seen.add(event)) return false;
        order.addLast(event);
        if (order.size() > 512) seen.remove(order.removeFirst());
        return true;
    }

    private synchronized List<String> blockers() {
        final HandlerList paperList = paperHandlers, synchronousList = synchronousPaperHandlers;
        // The order of these four arrays must match bakedHandlers, because the cache check
        // compares them by index.
        final RegisteredListener[][] current = {
                AsyncPlayerChatEvent.getHandlerList().getRegisteredListeners(),
                PlayerChatEvent.getHandlerList().getRegisteredListeners(),
                paperList == null ? null : paperList.getRegisteredListeners(),
                synchronousList == null ? null : synchronousList.getRegisteredListeners()
        };
        if (bakedHandlers != null) {
            boolean same = true;
            // Compares array references only, so the cached names are reused while every list
            // returns the same array object as on the last call.
            for (int i = 0; i < current.length; i++) if (current[i] != bakedHandlers[i]) { same = false; break; }
            if (same) return bakedBlockers;
        }
        final List<RegisteredListener> listeners = new ArrayList<>();
        for (final RegisteredListener[] handlers : current) if (handlers != null) listeners.addAll(List.of(handlers));
        // Listeners of this plugin are excluded. The other plugins' names are sanitized and capped
        // at 64 code points, with "?" replacing a blank name, then deduplicated and sorted.
        final List<String> names = listeners.stream().filter(listener -> listener.getPlugin() != plugin)
                .map(listener -> {
                    final String name = ChatText.plain(listener.getPlugin().getName(), 64);
                    return name.isBlank() ? "?" : name;
                }).distinct().sorted().toList();
        bakedHandlers = current; bakedBlockers = names; return names;
    }

    /**
     * Warns once per conflict: the flag resets when the blocker list becomes empty, so a later
     * conflict warns again.
     */
    private boolean compatible() {
        final boolean safe = blockers().isEmpty();
        if (safe) conflictWarned = false;
        else if (!conflictWarned) { conflictWarned = true; plugin.warn("setup-chat-conflict"); }
        return safe;
    }

    /**
     * Returns "" when nothing blocks forwarding, and an adapter failure outranks blockers. At most
     * 8 names are listed: with 10 blockers, the first 8 are joined and " …" is appended.
     */
    public String problem(final String language) {
        if (adapterFailed) return plugin.messages().get(false, language, "chat-compatibility-adapter");
        final List<String> names = blockers();
        if (names.isEmpty()) return "";
        final String shown = String.join(", ", names.stream().limit(8).toList()) + (names.size() > 8 ? " …" : "");
        return plugin.messages().render(false, language, "chat-compatibility-blocked", Map.of("plugins", shown));
    }

    public String adapter() { return paper ? "Paper AsyncChatEvent" : "Bukkit AsyncPlayerChatEvent"; }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void legacy(final AsyncPlayerChatEvent event) {
        // Skipped whenever the Paper adapter is in place, so one message is not forwarded twice.
        if (paper || !first(event) || !plugin.ready() || !plugin.settings().chat().toDiscord()) return;
        final ChatBridge.Context context = plugin.chat().capture();
        final Player player = event.getPlayer();
        final String message = event.getMessage();
        // Message, cancelled flag and recipient UUIDs are copied here on the event thread, so the
        // main-thread task works from these values as they were at MONITOR.
        final boolean cancelled = event.isCancelled();
        final Set<UUID> recipients = new HashSet<>();
        for (final Player p : event.getRecipients()) recipients.add(p.getUniqueId());
        plugin.onMain(() -> {
            // Dropped if the context captured on the event thread is no longer current, or another
            // plugin now listens on the chat handler lists.
            if (!plugin.chat().current(context) || !compatible()) return;
            if (ChatBridge.publicChat(cancelled, !plugin.chat().visible(player),
                    ChatBridge.muted(player), recipients, publicPlayers()))
                plugin.chat().minecraft(player, message, context);
        });
    }

    private void paper(final Event event) {
        if (adapterFailed || !first(event) || !plugin.ready() || !plugin.settings().chat().toDiscord()) return;
        final ChatBridge.Context context = plugin.chat().capture();
        final Player player;
        String message;
        final Set<UUID> recipients = new HashSet<>();
        // The event is typed as plain Event, so cancellation is read through Cancellable; false if
        // it is not cancellable.
        final boolean cancelled = event instanceof Cancellable c && c.isCancelled();
        try {
            // The Paper event is read by method name so no Paper API is needed to compile; only
            // viewers that are Players become recipient UUIDs.
            player = (Player) Ranks.call(event, "getPlayer");
            final Set<?> viewers = (Set<?>) Ranks.call(event, "viewers");
            for (final Object viewer : viewers) if (viewer instanceof Player p) recipients.add(p.getUniqueId());
            final Object component = Ranks.call(event, "message");
            // The serializer is looked up once and cached in a volatile field; two threads racing
            // here just repeat the lookup.
            Object plain = plainSerializer;
            if (plain == null) {
                plainSerializer = plain = Class.forName("net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer")
                        .getMethod("plainText").invoke(null);
            }
            message = (String) Ranks.call(plain, "serialize", component);
        } catch (final InvocationTargetException failure) {
            if (failure.getCause() instanceof LinkageError) adapterFailed = true;
            adapterWarning();
            return;
        } catch (final ReflectiveOperationException | LinkageError failure) {
            adapterFailed = true; adapterWarning(); return;
        } catch (final RuntimeException failure) { adapterWarning(); return; }
        plugin.onMain(() -> {
            if (!plugin.chat().current(context) || !compatible()) return;
            if (ChatBridge.publicChat(cancelled, !plugin.chat().visible(player),
                    ChatBridge.muted(player), recipients, publicPlayers()))
                plugin.chat().minecraft(player, message, context);
        });
    }

    private synchronized void adapterWarning() { if (!warned) { warned = true; plugin.warn("setup-chat-adapter"); } }

    /**
     * UUIDs of online players that ChatBridge.hidden does not hide; built inside the main-thread
     * task so publicChat compares against current visibility.
     */
    private Set<UUID> publicPlayers() {
        final Set<UUID> players = new HashSet<>();
        for (final Player player : plugin.getServer().getOnlinePlayers())
            if (!ChatBridge.hidden(player)) players.add(player.getUniqueId());
        return players;
    }

    /**
     * Shared path for join, advancement, quit and death. ready() is checked before first(), so an
     * event arriving while not ready is not recorded.
     */
    private void later(final Event event, final Consumer<ChatBridge.Context> action) {
        if (!plugin.ready() || !first(event)) return;
        final ChatBridge.Context context = plugin.chat().capture();
        plugin.onMain(() -> { if (plugin.chat().current(context)) action.accept(context); });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(final PlayerJoinEvent event) {
        // Chat state is loaded for every joining player once ready, even when the join is not
        // announced.
        if (plugin.ready()) plugin.chat().load(event.getPlayer().getUniqueId());
        if (plugin.ready() && plugin.chat().visible(event.getPlayer()) && event.getJoinMessage() != null && !event.getJoinMessage().isBlank()) {
            later(event, context -> {
                // The join message is read again when the task runs, and only a still non-blank
                // one is announced. "first-join" is used when that setting is on and the player
                // has not played before.
                if (event.getJoinMessage() != null && !event.getJoinMessage().isBlank())
                    plugin.chat().event(context.settings().chat().firstJoin() && !event.getPlayer().hasPlayedBefore()
                            ? "first-join" : "join", event.getPlayer(), "", context);
            });
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void advancement(final PlayerAdvancementDoneEvent event) {
        // The gamerule must be exactly TRUE; a null value counts as off.
        if (!plugin.ready() || !plugin.settings().chat().advancement()
                || !Boolean.TRUE.equals(event.getPlayer().getWorld().getGameRuleValue(GameRule.ANNOUNCE_ADVANCEMENTS))) return;
        final String title;
        // LinkageError is caught so that servers without this advancement display API simply skip
        // advancements.
        try {
            final AdvancementDisplay display = event.getAdvancement().getDisplay();
            if (display == null || !display.shouldAnnounceChat()) return;
            title = display.getTitle();
        } catch (final LinkageError olderServer) { return; }
        if (title != null && !title.isBlank() && plugin.chat().visible(event.getPlayer()))
            later(event, context -> plugin.chat().event("advancement", event.getPlayer(), title, context));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(final PlayerQuitEvent event) {
        // Runs before the ready check, so leave() is called for every quitting player.
        plugin.chat().leave(event.getPlayer().getUniqueId());
        if (plugin.ready() && plugin.chat().visible(event.getPlayer()) && event.getQuitMessage() != null && !event.getQuitMessage().isBlank()) {
            later(event, context -> {
                if (event.getQuitMessage() != null && !event.getQuitMessage().isBlank())
                    plugin.chat().event("quit", event.getPlayer(), "", context);
            });
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void death(final PlayerDeathEvent event) {
        // publicDeath and the gamerule are checked here and again inside the task, against the
        // message as it is when the task runs.
        if (!plugin.ready() || !plugin.chat().publicDeath(event.getEntity(), event.getDeathMessage())
                || !Boolean.TRUE.equals(event.getEntity().getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES))) return;
        later(event, context -> {
            final String message = event.getDeathMessage();
            if ((!(event instanceof Cancellable c) || !c.isCancelled())
                    && Boolean.TRUE.equals(event.getEntity().getWorld().getGameRuleValue(GameRule.SHOW_DEATH_MESSAGES))
                    && message != null && !message.isBlank() && plugin.chat().publicDeath(event.getEntity(), message))
                plugin.chat().event("death", event.getEntity(), message, context);
        });
    }
}
