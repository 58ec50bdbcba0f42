/*
 * Turns events fired by the DyClaim, DyHomes and DyRTP plugins into Discord log cards. hook looks
 * up each plugin's event classes by name through that plugin's class loader and registers MONITOR
 * executors under a per-plugin listener kept in `hooked`. unhook unregisters that listener so the
 * plugin can be hooked again. When an event fires, handle maps it with entry, which reads values
 * through the reflective call helper. It then checks the log toggle and the bot, and submits a
 * send task, with `pending` limiting how many sends are in flight.
 */
package dev.solvatia.hook;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.IntegrationSettings;
import dev.solvatia.discord.Cards;
import dev.solvatia.discord.PanelView;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** Discord logs for the Dy plugins. Everything is resolved by name at runtime, so an
 *  absent plugin costs nothing and the classes are never linked against. */
public final class PluginLogs implements Listener {

    /**
     * Upper bound on log sends submitted but not yet finished; events that arrive beyond it are
     * dropped, not queued.
     */
    private static final int MAX_PENDING = 50;

    private final SolvaTia plugin;
    /**
     * Incremented in handle before a send is submitted. It is decremented in the task's finally
     * block, or at once when the cap is exceeded.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /** The listener each hooked plugin's executors are registered under, by plugin name. */
    private final Map<String, Listener> hooked = new HashMap<>();

    public PluginLogs(SolvaTia plugin) {
        this.plugin = plugin;
    }

    /**
     * Hooks only plugins that are already enabled; disabled ones are skipped.
     */
    public void hookAll() {
        for (Plugin other : Bukkit.getPluginManager().getPlugins()) {
            if (other.isEnabled()) hook(other);
        }
    }

    public void hook(Plugin other) {
        String name = other.getName();
        // Only these three plugins are hooked. If `hooked` already holds the name, the plugin is
        // already hooked and nothing is registered twice.
        if (!Set.of("DyClaim", "DyRTP", "DyHomes").contains(name) || hooked.containsKey(name)) return;
        // A fresh empty listener per plugin lets unhook's unregisterAll remove exactly that
        // plugin's executors and nothing else.
        Listener owner = new Listener() { };
        // The name is recorded before registering; if no event class registers, it is removed
        // again below so a later hook call can retry.
        hooked.put(name, owner);
        // The event class names are resolved through the hooked plugin's own class loader.
        ClassLoader loader = other.getClass().getClassLoader();
        int count = 0;
        if (name.equals("DyClaim")) {
            for (String event : List.of("ClaimCreateEvent", "ClaimRemoveEvent",
                    "ClaimTrustChangeEvent", "ClaimTransferEvent")) {
                count += listen(loader, "dev.dyclaim.api.event." + event, owner) ? 1 : 0;
            }
        } else if (name.equals("DyHomes")) {
            for (String event : List.of("WarpChangeEvent", "HomePublicChangeEvent", "DyHomesTeleportEvent")) {
                count += listen(loader, "dev.dyhomes.api.event." + event, owner) ? 1 : 0;
            }
        } else {
            // Only DyRTP can reach this branch, since the name check above leaves just these three
            // names.
            count += listen(loader, "dev.dyrtp.api.event.DyRtpPostTeleportEvent", owner) ? 1 : 0;
        }
        if (count == 0) {
            hooked.remove(name);
        } else {
            plugin.getLogger().info("Discord plugin logs: " + name + " events hooked.");
        }
    }

    /** Drops the plugin's executors and lets it be hooked again once it is re-enabled. */
    public void unhook(Plugin other) {
        Listener owner = hooked.remove(other.getName());
        if (owner != null) HandlerList.unregisterAll(owner);
    }

    /**
     * Returns true only when the class loads, is a Bukkit Event and registration does not throw;
     * any failure just means that event is not logged.
     */
    private boolean listen(ClassLoader loader, String className, Listener owner) {
        try {
            // Initialising the class runs its static initialiser. A failure there surfaces as a
            // LinkageError, which the catch below handles.
            Class<?> type = Class.forName(className, true, loader);
            if (!Event.class.isAssignableFrom(type)) return false;
            @SuppressWarnings("unchecked")
            Class<? extends Event> event = (Class<? extends Event>) type;
            // MONITOR priority with ignoreCancelled set means the executor runs after other
            // listeners and only for events that were not cancelled.
            Bukkit.getPluginManager().registerEvent(event, owner, EventPriority.MONITOR,
                    (listener, fired) -> {
                        // The executor can be handed events of other types from the same handler
                        // list, so only instances of the registered class are logged.
                        if (event.isInstance(fired)) handle(fired);
                    }, plugin, true);
            return true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unavailable) {
            return false;
        }
    }

    private void handle(Event fired) {
        if (!plugin.ready()) return;
        IntegrationSettings settings = plugin.settings().integrations();
        Entry entry;
        // An event whose getters are missing or return unexpected types is dropped silently rather
        // than breaking the event call.
        try {
            entry = entry(fired);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return;
        }
        // Nothing is sent when the event has no mapping, its toggle is off, or the bot is absent
        // or unusable.
        if (entry == null || !settings.logs(entry.event())
                || plugin.bot() == null || !plugin.bot().usable()) return;
        // Increment first, then compare. With 50 sends pending, the next event raises the count to
        // 51, which is over the cap, so it is undone back to 50 and the event is skipped.
        if (pending.incrementAndGet() > MAX_PENDING) {
            pending.decrementAndGet();
            return;
        }
        // The channel id is read when the event fires, so the task uses the setting in force at
        // that moment.
        String channelId = settings.logChannel();
        plugin.submit(() -> {
            try {
                // The lookup sits inside the try, so the pending slot is released even if it
                // throws; exceptionally then logs the failure.
                TextChannel channel = plugin.bot().channel(channelId);
                // Without view, send and embed permission in the channel, the card is skipped
                // quietly.
                if (!channel.getGuild().getSelfMember().hasPermission(channel,
                        Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS)) {
                    return null;
                }
                // An empty allowed-mentions list stops player-supplied names from pinging anyone.
                // The slot is released once the message is queued, not when Discord confirms it.
                channel.sendMessage(PanelView.create(Cards.text(
                        plugin.bot().text(entry.key(), entry.values()), entry.color())))
                        .setAllowedMentions(List.of())
                        .queue(done -> { }, plugin::error);
            } finally {
                pending.decrementAndGet();
            }
            return null;
        }).exceptionally(failure -> { plugin.error(failure); return null; });
    }

    /** A log card, already mapped to its toggle and message. */
    public record Entry(String event, String key, Map<String, String> values, int color) {
    }

    /** Maps a fired event to its log entry, or {@code null} for events that are not logged. */
    public static Entry entry(Event fired) throws ReflectiveOperationException {
        // Events are told apart by simple class name because their classes are never referenced
        // directly.
        String type = fired.getClass().getSimpleName();
        if (type.equals("DyRtpPostTeleportEvent")) {
            Player player = (Player) call(fired, "getPlayer");
            Location to = (Location) call(fired, "getLocation");
            return new Entry("dyrtp.teleports", "log-rtp", Map.of(
                    "player", player.getName(),
                    "world", to.getWorld() == null ? "?" : to.getWorld().getName(),
                    "x", Integer.toString(to.getBlockX()),
                    "y", Integer.toString(to.getBlockY()),
                    "z", Integer.toString(to.getBlockZ())), 0x55AAFF);
        }
        if (type.equals("WarpChangeEvent")) {
            Object warp = call(fired, "getWarp");
            Object sender = call(fired, "getSender"); // may be null
            // place returns a mutable HashMap so the warp and player keys can be added to it.
            Map<String, String> values = place(call(warp, "location"));
            values.put("warp", String.valueOf(call(warp, "name")));
            values.put("player", sender == null ? "?" : String.valueOf(call(sender, "getName")));
            // Unboxing a null Boolean throws NullPointerException, which handle catches as a
            // RuntimeException.
            boolean created = (Boolean) call(fired, "isCreated");
            boolean deleted = (Boolean) call(fired, "isDeleted");
            // Deletion takes precedence over creation; an event flagged as neither is logged as a
            // move.
            return new Entry("dyhomes.warps", deleted ? "log-warp-deleted"
                    : created ? "log-warp-created" : "log-warp-moved", values,
                    deleted ? 0xAAAAAA : 0x55AA55);
        }
        if (type.equals("HomePublicChangeEvent")) {
            Object home = call(fired, "getHome");
            Map<String, String> values = new HashMap<>();
            values.put("home", String.valueOf(call(home, "name")));
            values.put("owner", name((UUID) call(home, "owner")));
            boolean open = (Boolean) call(home, "publicHome");
            return new Entry("dyhomes.public-homes",
                    open ? "log-home-public" : "log-home-private", values,
                    open ? 0x55AAFF : 0xAAAAAA);
        }
        if (type.equals("DyHomesTeleportEvent")) {
            Player player = (Player) call(fired, "getPlayer");
            Location to = (Location) call(fired, "getDestination");
            Object kind = call(fired, "getKind");
            return new Entry("dyhomes.teleports", "log-home-teleport", Map.of(
                    "player", player.getName(),
                    "kind", String.valueOf(kind).toLowerCase(Locale.ROOT),
                    "name", String.valueOf(call(fired, "getName")),
                    "world", to.getWorld() == null ? "?" : to.getWorld().getName()), 0x55AAFF);
        }
        // Any other event that does not start with "Claim" is not logged.
        if (!type.startsWith("Claim")) return null;
        Object claim = call(fired, "getClaim");
        Map<String, String> values = new HashMap<>();
        values.put("world", String.valueOf(call(claim, "getWorld")));
        // Chunk numbers become block coordinates of the chunk's corner: chunk 3 gives "48", and
        // chunk -2 gives "-32".
        values.put("x", Integer.toString((Integer) call(claim, "getChunkX") * 16));
        values.put("z", Integer.toString((Integer) call(claim, "getChunkZ") * 16));
        values.put("owner", String.valueOf(call(claim, "getOwnerName")));
        // A Claim-prefixed class not listed here still has its claim read, but yields null.
        return switch (type) {
            case "ClaimCreateEvent" -> new Entry("dyclaim.claims", "log-claim-created", values, 0x55AA55);
            case "ClaimRemoveEvent" -> new Entry("dyclaim.claims", "log-claim-removed", values, 0xAAAAAA);
            case "ClaimTrustChangeEvent" -> {
                values.put("player", name((UUID) call(fired, "getPlayer")));
                yield new Entry("dyclaim.trust", (Boolean) call(fired, "isTrusted")
                        ? "log-trust-added" : "log-trust-removed", values, 0xFFAA00);
            }
            case "ClaimTransferEvent" -> {
                values.put("from", name((UUID) call(fired, "getPreviousOwner")));
                values.put("to", name((UUID) call(fired, "getNewOwner")));
                yield new Entry("dyclaim.transfers", "log-claim-transferred", values, 0xAA55FF);
            }
            default -> null;
        };
    }

    /** A warp location's world and floored block coordinates. */
    private static Map<String, String> place(Object location) throws ReflectiveOperationException {
        Map<String, String> values = new HashMap<>();
        values.put("world", String.valueOf(call(location, "world")));
        for (String axis : List.of("x", "y", "z")) {
            // Flooring before the cast keeps negative coordinates right: -0.5 becomes -1, where a
            // plain cast would give 0.
            values.put(axis, Long.toString((long) Math.floor((Double) call(location, axis))));
        }
        return values;
    }

    /** Player name, or a short UUID prefix when the name is unknown. */
    private static String name(UUID id) {
        if (id == null) return "?";
        String name = Bukkit.getOfflinePlayer(id).getName();
        // The first eight characters of the UUID's standard text form are its first hyphen-free
        // group.
        return name == null ? id.toString().substring(0, 8) : name;
    }

    /**
     * Reflective accessor that tolerates anonymous/loader-local event classes whose
     * getters are public but whose declaring class is not.
     */
    private static Object call(Object target, String method) throws ReflectiveOperationException {
        // Each class up the hierarchy is tried, but only through public types. Invoking a method
        // looked up on a non-public class fails with IllegalAccessException.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            if (Modifier.isPublic(type.getModifiers())) {
                try {
                    return type.getMethod(method).invoke(target);
                } catch (NoSuchMethodException next) {
                    // keep looking along the hierarchy
                }
            }
            // Only each class's directly declared public interfaces are tried, at every level of
            // the hierarchy.
            for (Class<?> face : type.getInterfaces()) {
                if (Modifier.isPublic(face.getModifiers())) {
                    try {
                        return face.getMethod(method).invoke(target);
                    } catch (NoSuchMethodException keepLooking) {
                        // continue
                    }
                }
            }
        }
        // Being a ReflectiveOperationException, this lets handle drop the event instead of
        // failing.
        throw new NoSuchMethodException(method);
    }
}
