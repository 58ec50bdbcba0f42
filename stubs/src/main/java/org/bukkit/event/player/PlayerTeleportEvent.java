// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Bukkit has more causes, such as portal ones; this enum lacks them.
     */
    public enum TeleportCause { ENDER_PEARL, COMMAND, PLUGIN, CHORUS_FRUIT, CONSUMABLE_EFFECT, UNKNOWN }
    private static final HandlerList handlers = new HandlerList();
    private final TeleportCause cause;
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }
    public TeleportCause getCause() { return cause; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
