// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();
    private final Advancement advancement;
    public PlayerAdvancementDoneEvent(Player who, Advancement advancement) { super(who); this.advancement = advancement; }
    public Advancement getAdvancement() { return advancement; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
