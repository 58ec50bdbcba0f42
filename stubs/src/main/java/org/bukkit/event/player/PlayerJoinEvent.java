// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final String joinMessage;
    public PlayerJoinEvent(Player playerJoined, String joinMessage) { super(playerJoined); this.joinMessage = joinMessage; }
    public String getJoinMessage() { return joinMessage; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
