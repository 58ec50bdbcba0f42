/*
 * Routes scheduling requests either to the plain Bukkit scheduler or to Folia's region schedulers,
 * chosen once when the class loads by checking whether a Folia class exists. On Folia, the
 * scheduler methods are looked up by reflection once, kept in a shared static record, and invoked
 * for each request. Every scheduling method returns a Task whose cancel calls either
 * BukkitTask.cancel or, by reflection, Folia's ScheduledTask.cancel.
 */
package dev.solvatia.util;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One scheduler facade for both normal Bukkit/Paper and Folia.
 */
public final class Tasks {

    /**
     * A common cancel handle, so callers never depend on which scheduler actually ran the action.
     */
    public interface Task {
        void cancel();
    }

    public static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");
    /**
     * This is null off Folia and is only used behind FOLIA checks; if FOLIA is true but the lookup
     * fails, class initialization throws.
     */
    private static final Folia API = FOLIA ? Folia.load() : null;
    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    public Task global(Runnable action) {
        // A delay of 0 and a period of -1 select the immediate run branch in Folia.global.
        if (FOLIA) return API.global(plugin, action, 0, -1);
        BukkitTask task = plugin.getServer().getScheduler().runTask(plugin, action);
        return task::cancel;
    }

    public Task globalTimer(Runnable action, long delay, long period) {
        // On Folia a delay of 0 becomes 1 and a period of 0 becomes 1; Bukkit receives the raw
        // values.
        if (FOLIA) return API.global(plugin, action, Math.max(1, delay), Math.max(1, period));
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, action, delay, period);
        return task::cancel;
    }

    public Task entity(Entity entity, Runnable action, long delay) {
        // A period of -1 plus a delay clamped to at least 1 means entity tasks on Folia always go
        // through runDelayed and never the entity run method.
        if (FOLIA) return API.entity(plugin, entity, action, Math.max(1, delay), -1);
        // The entity is unused on Bukkit: a delay of 0 or less goes to runTask, anything larger to
        // runTaskLater.
        BukkitTask task = delay <= 0
                ? plugin.getServer().getScheduler().runTask(plugin, action)
                : plugin.getServer().getScheduler().runTaskLater(plugin, action, delay);
        return task::cancel;
    }

    public Task entityTimer(Entity entity, Runnable action, long delay, long period) {
        if (FOLIA) return API.entity(plugin, entity, action, Math.max(1, delay), Math.max(1, period));
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, action, delay, period);
        return task::cancel;
    }

    private static boolean present(String type) {
        try {
            // This uses the caller's class loader and initializes the class if it is found.
            Class.forName(type);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Holds the reflected Method handles, resolved once by load and reused for every call.
     */
    private record Folia(Method globalScheduler, Method run, Method delayed, Method fixed, Method entityScheduler,
                         Method entityRun, Method entityDelayed, Method entityFixed, Method cancel) {

        static Folia load() {
            try {
                Class<?> global = Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
                Class<?> entity = Class.forName("io.papermc.paper.threadedregions.scheduler.EntityScheduler");
                Class<?> task = Class.forName("io.papermc.paper.threadedregions.scheduler.ScheduledTask");
                return new Folia(
                        Bukkit.class.getMethod("getGlobalRegionScheduler"),
                        global.getMethod("run", Plugin.class, Consumer.class),
                        global.getMethod("runDelayed", Plugin.class, Consumer.class, long.class),
                        global.getMethod("runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class),
                        Entity.class.getMethod("getScheduler"),
                        entity.getMethod("run", Plugin.class, Consumer.class, Runnable.class),
                        entity.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class, long.class),
                        entity.getMethod("runAtFixedRate", Plugin.class, Consumer.class, Runnable.class, long.class, long.class),
                        task.getMethod("cancel"));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Folia scheduler API unavailable", failure);
            }
        }

        Task global(Plugin plugin, Runnable action, long delay, long period) {
            // Folia passes the scheduled task to a Consumer; this wrapper discards it and runs the
            // plain Runnable.
            Consumer<Object> body = ignored -> action.run();
            try {
                // The receiver is null because getGlobalRegionScheduler is static on Bukkit.
                Object scheduler = globalScheduler.invoke(null);
                // Example: period 5 takes the fixed-rate branch; period -1 with delay 3 takes
                // runDelayed; period -1 with delay 0 takes run.
                Object handle = period > 0 ? fixed.invoke(scheduler, plugin, body, delay, period)
                        : delay > 0 ? delayed.invoke(scheduler, plugin, body, delay)
                        : run.invoke(scheduler, plugin, body);
                return cancel(handle);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        Task entity(Plugin plugin, Entity target, Runnable action, long delay, long period) {
            Consumer<Object> body = ignored -> action.run();
            try {
                Object scheduler = entityScheduler.invoke(target);
                // null fills the Runnable parameter of the entity scheduler methods, so no second
                // action is supplied there.
                Object handle = period > 0 ? entityFixed.invoke(scheduler, plugin, body, null, delay, period)
                        : entityDelayed.invoke(scheduler, plugin, body, null, delay);
                return cancel(handle);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        /**
         * A null handle makes cancel do nothing, and reflective failures are swallowed, so cancel
         * never throws them.
         */
        private Task cancel(Object handle) {
            return () -> {
                if (handle != null) {
                    try {
                        cancel.invoke(handle);
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            };
        }
    }
}
