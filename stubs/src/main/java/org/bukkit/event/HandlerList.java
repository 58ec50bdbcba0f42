// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** One per event class; the array handed out is replaced (never changed) when listeners change. */
public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<RegisteredListener> listeners = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }
    public synchronized void register(RegisteredListener listener) { listeners.add(listener); bake(); }
    public synchronized void unregister(Plugin plugin) { if (listeners.removeIf(l -> l.getPlugin() == plugin)) bake(); }
    public static void unregisterAll(Plugin plugin) { for (HandlerList list : ALL) list.unregister(plugin); }
    public synchronized void unregister(Listener listener) { if (listeners.removeIf(l -> l.getListener() == listener)) bake(); }
    public static void unregisterAll(Listener listener) { for (HandlerList list : ALL) list.unregister(listener); }
    public RegisteredListener[] getRegisteredListeners() { return baked; }
    private void bake() {
        baked = listeners.stream().sorted(Comparator.comparing(RegisteredListener::getPriority)).toArray(RegisteredListener[]::new);
    }
}
