// Stand-in for the DyRTP plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyrtp.api.event;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player was teleported to a random location. */
public final class DyRtpPostTeleportEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Location location;

    public DyRtpPostTeleportEvent(Player player, Location location) { this.player = player; this.location = location; }
    public Player getPlayer() { return player; }
    public Location getLocation() { return location; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
