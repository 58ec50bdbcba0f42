// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
    public final boolean isAsynchronous() { return async; }
}
