/*
 * Resolves a player's LuckPerms groups by loading API types from that plugin's own class loader,
 * and turns LuckPerms events into dirty or sweep signals. groups() gets or loads the user, then
 * walks breadth-first from the user through parent groups. It admits a parent only when a direct,
 * true, unexpired inheritance node whose contexts fit the fixed context names it. start()
 * registers handlers once, and close() cancels them and disables the instance; both share
 * subscriptionLock with every handler call.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.language.ConsoleDiagnostics;

import java.lang.reflect.Method;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Reads LuckPerms group memberships through reflection on the LuckPerms API. */
public final class LuckPermsGroups implements GroupProvider {
    /**
     * Passing either cap makes groups() return unknown instead of walking further.
     */
    private static final int MAX_HOLDERS = 1024, MAX_NODES = 16_384;
    /**
     * serverThread is the thread that ran the plugin constructor. groups() refuses to block on it,
     * and the value is null in the test constructor, so that check never fires there.
     */
    private final Object api; private final ClassLoader loader; private final Clock clock; private final long timeoutMillis; private final Thread serverThread;
    /**
     * closed is volatile so available() sees close() without the lock; started is only read and
     * written under subscriptionLock.
     */
    private final Object subscriptionLock = new Object(); private final List<Object> subscriptions = new ArrayList<>(); private volatile boolean closed; private boolean started;
    /**
     * If LuckPerms is absent, disabled or fails to load, api stays null and available() is false.
     */
    public LuckPermsGroups(SolvaTia plugin) { Object service = null; ClassLoader apiLoader = null; Plugin lp = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
        if (lp != null && lp.isEnabled()) try { apiLoader = lp.getClass().getClassLoader(); Class<?> type = Class.forName("net.luckperms.api.LuckPerms", true, apiLoader); service = service(plugin, type); } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) { plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-role-provider", Map.of())); }
        api = service; loader = apiLoader; clock = Clock.systemUTC(); timeoutMillis = 5_000; serverThread = Thread.currentThread(); }
    LuckPermsGroups(Object api, ClassLoader loader, Clock clock, long timeoutMillis) { this.api = api; this.loader = loader; this.clock = Objects.requireNonNull(clock); if (timeoutMillis < 1) throw new IllegalArgumentException("Positive timeout required"); this.timeoutMillis = timeoutMillis; serverThread = null; }
    private static Object service(SolvaTia plugin, Class<?> type) { return plugin.getServer().getServicesManager().load(type); }
    @Override public boolean available() { return api != null && !closed; }
    /**
     * Calling on the server thread returns unknown at once rather than block it for up to
     * timeoutMillis while a user loads.
     */
    @Override public Result groups(UUID player, Map<String,String> fixedContext) { Objects.requireNonNull(player); Objects.requireNonNull(fixedContext); if (!available()) return Result.unknown("provider-unavailable"); if (Thread.currentThread() == serverThread) return Result.unknown("main-thread");
        // An unloaded user is awaited for at most timeoutMillis, 5000 ms in production.
        try { Object manager = call(api, "getUserManager"); Object user = call(manager, "getUser", player); if (user == null) { var pending = call(manager, "loadUser", player); if (!(pending instanceof CompletableFuture<?> future)) return Result.unknown("load-unavailable"); user = future.get(timeoutMillis, TimeUnit.MILLISECONDS); }
            if (user == null || !player.equals(call(user, "getUniqueId"))) return Result.unknown("user-unavailable"); Object query = query(Map.copyOf(fixedContext)); Class<?> inheritance = type("node.types.InheritanceNode");
            // validUntil starts at Instant.MAX and only shrinks to the earliest expiry among
            // accepted nodes.
            Instant now = clock.instant(), validUntil = Instant.MAX; Set<String> names = new LinkedHashSet<>(); Deque<Object> pending = new ArrayDeque<>(); pending.add(user); int holders = 0, nodes = 0;
            while (!pending.isEmpty()) { if (!available()) return Result.unknown("provider-unavailable"); if (++holders > MAX_HOLDERS) return Result.unknown("graph-limit"); Object holder = pending.removeFirst(); Set<String> validParents = new HashSet<>();
                // Example: a true Staff node in a matching context expiring 30 minutes after now
                // is kept and lowers validUntil; one expiring exactly at now is skipped. Names are
                // lowercased, so Staff and staff count as one group.
                for (Object node : collection(call(holder, "getNodes"))) { if (++nodes > MAX_NODES) return Result.unknown("node-limit"); if (inheritance.isInstance(node) && Boolean.TRUE.equals(call(node, "getValue")) && Boolean.TRUE.equals(call(query, "satisfies", call(node, "getContexts")))) { Instant expiry = (Instant) call(node, "getExpiry"); if (expiry != null && !expiry.isAfter(now)) continue; if (expiry != null && expiry.isBefore(validUntil)) validUntil = expiry; validParents.add(((String) call(node, "getGroupName")).toLowerCase(Locale.ROOT)); } }
                // Inherited groups are followed only when a contextually valid direct node names them; each group is visited once.
                for (Object group : collection(call(holder, "getInheritedGroups", query))) { String name = ((String) call(group, "getName")).toLowerCase(Locale.ROOT); if (validParents.contains(name) && names.add(name)) pending.addLast(group); } }
            // The clock is read again because the walk can outlast the earliest expiry; a close()
            // during the walk also yields unknown.
            if (!validUntil.isAfter(clock.instant())) return Result.unknown("expired-during-lookup"); return available() ? Result.known(names, validUntil) : Result.unknown("provider-unavailable");
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); return Result.unknown("interrupted"); } catch (TimeoutException e) { return Result.unknown("load-timeout"); } catch (ReflectiveOperationException | ExecutionException | LinkageError | RuntimeException e) { return Result.unknown("lookup-failed"); } }
    /**
     * RESOLVE_INHERITANCE is set to false because the loop in groups() walks inheritance itself.
     */
    private Object query(Map<String,String> context) throws ReflectiveOperationException { Object contextBuilder = type("context.ImmutableContextSet").getMethod("builder").invoke(null); for (var entry : context.entrySet()) call(contextBuilder, "add", entry.getKey(), entry.getValue()); Object contexts = call(contextBuilder, "build"); Class<?> mode = type("query.QueryMode"); Object builder = type("query.QueryOptions").getMethod("builder", mode).invoke(null, enumValue(mode, "CONTEXTUAL")); call(builder, "context", contexts); call(builder, "flag", enumValue(type("query.Flag"), "RESOLVE_INHERITANCE"), false); return call(builder, "build"); }
    private Class<?> type(String name) throws ClassNotFoundException { return Class.forName("net.luckperms.api." + name, true, loader); }
    /**
     * The exception is a RuntimeException, so groups() reports it as lookup-failed.
     */
    private static Object enumValue(Class<?> type, String name) { for (Object value : type.getEnumConstants()) if (((Enum<?>)value).name().equals(name)) return value; throw new IllegalArgumentException("Unsupported LuckPerms API"); }
    private static Collection<?> collection(Object value) { if (value instanceof Collection<?> collection) return collection; throw new IllegalStateException("Invalid LuckPerms collection"); }
    @Override public void start(Consumer<UUID> dirty, Runnable sweep) {
        Objects.requireNonNull(dirty); Objects.requireNonNull(sweep);
        // Hold the lock across every subscribe so close() cannot interleave with startup.
        synchronized (subscriptionLock) {
            // A second start(), or one after close(), does nothing, so handlers are never
            // registered twice.
            if (!available() || started) return;
            try {
                Object bus = call(api, "getEventBus");
                // User events mark a single user dirty; node events do so when their target is a user.
                for (String name : List.of("user.UserDataRecalculateEvent", "user.UserLoadEvent")) subscribe(bus, name, event -> userSignal(event, "getUser", dirty, sweep));
                for (String name : List.of("node.NodeAddEvent", "node.NodeRemoveEvent", "node.NodeClearEvent")) subscribe(bus, name, event -> userSignal(event, "getTarget", dirty, sweep));
                // Group changes can affect any user, so they trigger a sweep.
                for (String name : List.of("group.GroupDataRecalculateEvent", "group.GroupLoadEvent", "group.GroupCreateEvent", "group.GroupDeleteEvent")) subscribe(bus, name, event -> sweepSignal(sweep));
                started = true;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) {
                // Failed partial startup is cancelled; success keeps ownership for later close().
                close();
                // close() has already run here, so the instance stays unavailable and cannot be
                // started again. If close() itself throws, its exception propagates instead.
                throw new IllegalStateException("LuckPerms role subscriptions unavailable (values withheld)");
            }
        }
    }
    private void subscribe(Object bus, String name, Consumer<Object> callback) throws ReflectiveOperationException {
        // Handlers run under subscriptionLock. Once close() holds the lock, no further dirty or
        // sweep call is made, and close() waits for any handler already running.
        Consumer<Object> guarded = event -> { synchronized (subscriptionLock) { if (!closed) callback.accept(event); } };
        subscriptions.add(call(bus, "subscribe", type("event." + name), guarded));
    }
    /**
     * Only a User holder yields a UUID for dirty; for example, a node added to a group sends a
     * sweep instead.
     */
    private void userSignal(Object event, String accessor, Consumer<UUID> dirty, Runnable sweep) { // Non-user targets and unreadable events fall back to a sweep.
        try { Object holder = call(event, accessor); if (type("model.user.User").isInstance(holder)) dirty.accept((UUID) call(holder, "getUniqueId")); else sweepSignal(sweep); } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) { sweepSignal(sweep); } }
    private void sweepSignal(Runnable sweep) { sweep.run(); }
    @Override public void close() { synchronized (subscriptionLock) { closed = true; // Every accepted handle is attempted once; duplicate close invocations are no-ops.
        // Only the first cleanup failure becomes the error, thrown after every handle was tried
        // and the list cleared.
        RuntimeException error = null; for (Object subscription : subscriptions) try { call(subscription, "close"); } catch (ReflectiveOperationException | LinkageError | RuntimeException failure) { if (error == null) error = new IllegalStateException("LuckPerms subscription cleanup failed (values withheld)"); }
        subscriptions.clear(); if (error != null) throw error; } }
    /**
     * Only interface methods are searched: those of the owner's class and each superclass, plus
     * their superinterfaces, breadth-first. The first public method that fits is invoked. If none
     * fits, NoSuchMethodException follows, which groups() maps to lookup-failed.
     */
    private static Object call(Object owner, String name, Object... args) throws ReflectiveOperationException { Objects.requireNonNull(owner); Deque<Class<?>> types = new ArrayDeque<>(); for (Class<?> current = owner.getClass(); current != null; current = current.getSuperclass()) types.addAll(Arrays.asList(current.getInterfaces())); Set<Class<?>> seen = new HashSet<>(); while (!types.isEmpty()) { Class<?> type = types.removeFirst(); if (!seen.add(type)) continue; for (var method : type.getMethods()) if (accepts(method, name, args)) return method.invoke(owner, args); types.addAll(Arrays.asList(type.getInterfaces())); } throw new NoSuchMethodException(name); }
    /**
     * A null argument fits any reference parameter, and a boolean parameter needs a Boolean. Other
     * primitive parameters never fit, since isInstance on a primitive class is false.
     */
    private static boolean accepts(Method method, String name, Object[] args) { if (!method.getName().equals(name) || method.getParameterCount() != args.length) return false; Class<?>[] types = method.getParameterTypes(); for (int i = 0; i < types.length; i++) if (types[i] == boolean.class) { if (!(args[i] instanceof Boolean)) return false; } else if (args[i] != null && !types[i].isInstance(args[i])) return false; return true; }
}
