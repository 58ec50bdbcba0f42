// Stand-in for the DyClaim plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyclaim.api.event;

import java.util.UUID;

public final class ClaimTransferEvent extends ClaimEvent {
    private final UUID previousOwner, newOwner;

    public ClaimTransferEvent(Claim claim, UUID previousOwner, UUID newOwner) { super(claim); this.previousOwner = previousOwner; this.newOwner = newOwner; }
    public UUID getPreviousOwner() { return previousOwner; }
    public UUID getNewOwner() { return newOwner; }
}
