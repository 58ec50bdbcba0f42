// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.player;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCommandSendEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final Collection<String> commands;
    public PlayerCommandSendEvent(Player player, Collection<String> commands) { super(player); this.commands = commands; }
    public Collection<String> getCommands() { return commands; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
