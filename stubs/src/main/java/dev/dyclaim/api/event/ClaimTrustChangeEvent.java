// Stand-in for the DyClaim plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyclaim.api.event;

import java.util.UUID;

public final class ClaimTrustChangeEvent extends ClaimEvent {
    private final UUID player;
    private final boolean trusted;

    public ClaimTrustChangeEvent(Claim claim, UUID player, boolean trusted) { super(claim); this.player = player; this.trusted = trusted; }
    public UUID getPlayer() { return player; }
    public boolean isTrusted() { return trusted; }
}
