// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/** Never fired by the stand-in server; only its handler list is read. */
public class PlayerChatEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    public PlayerChatEvent(Player player) { super(player); }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
