// Stand-in server (not a real Minecraft server): the main-thread task scheduler, run once per tick.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final Plugin plugin; final Runnable action; final long period; long due; volatile boolean cancelled;
        Task(Plugin plugin, Runnable action, long due, long period) { this.plugin = plugin; this.action = action; this.due = due; this.period = period; }
        @Override public void cancel() { cancelled = true; }
    }

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    Scheduler(StandInServer server) { this.server = server; }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period == 0 ? 1 : period); }

    private synchronized BukkitTask add(Plugin plugin, Runnable action, long delay, long period) {
        if (plugin == null || action == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        // A disabled plug-in gets an IllegalStateException in this stub, unlike Bukkit, which
        // throws IllegalPluginAccessException, so a catch of that exception type will not see this
        // one.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, action, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    synchronized void cancelTasks(Plugin plugin) { for (Task task : tasks) if (task.plugin == plugin) task.cancel(); }

    /** Main thread, once per tick: runs what is due, in the order it was scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) if (task.due <= tick) due.add(task);
            for (Task task : due) if (task.period > 0) task.due = tick + task.period; else tasks.remove(task);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            if (task.period <= 0) task.cancelled = true;
            try {
                task.action.run();
            } catch (Throwable e) {
                server.log(Level.WARNING, "Task of " + task.plugin + " generated an exception", e);
            }
        }
    }
}
