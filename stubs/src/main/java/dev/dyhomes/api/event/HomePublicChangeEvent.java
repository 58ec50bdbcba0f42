// Stand-in for the DyHomes plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyhomes.api.event;

import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A home was made public or private. */
public final class HomePublicChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Home home;

    public record Home(String name, UUID owner, boolean publicHome) {}

    public HomePublicChangeEvent(Home home) { this.home = home; }
    public Home getHome() { return home; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
