// Stand-in for the DyHomes plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyhomes.api.event;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A warp was created, deleted or moved (neither flag set) by a sender, who may be unknown (null). */
public final class WarpChangeEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Warp warp;
    private final CommandSender sender;
    private final boolean created, deleted;

    public record Position(String world, double x, double y, double z) {}
    public record Warp(String name, Position location) {}

    public WarpChangeEvent(Warp warp, CommandSender sender, boolean created, boolean deleted) {
        this.warp = warp; this.sender = sender; this.created = created; this.deleted = deleted;
    }
    public Warp getWarp() { return warp; }
    public CommandSender getSender() { return sender; }
    public boolean isCreated() { return created; }
    public boolean isDeleted() { return deleted; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
