// Stand-in for the DyClaim plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyclaim.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** What the claim events share: the claim, and one handler list. */
public abstract class ClaimEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Claim claim;

    protected ClaimEvent(Claim claim) { this.claim = claim; }
    public Claim getClaim() { return claim; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }

    /** A claimed chunk and its owner. */
    public static final class Claim {
        private final String world, owner;
        private final int chunkX, chunkZ;

        public Claim(String world, int chunkX, int chunkZ, String owner) { this.world = world; this.chunkX = chunkX; this.chunkZ = chunkZ; this.owner = owner; }
        public String getWorld() { return world; }
        public int getChunkX() { return chunkX; }
        public int getChunkZ() { return chunkZ; }
        public String getOwnerName() { return owner; }
    }
}
