// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerDeathEvent extends Event {
    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final String deathMessage;
    /** Stand-in constructor (no drops or experience). */
    public PlayerDeathEvent(Player player, String deathMessage) { this.player = player; this.deathMessage = deathMessage; }
    public Player getEntity() { return player; }
    public String getDeathMessage() { return deathMessage; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
