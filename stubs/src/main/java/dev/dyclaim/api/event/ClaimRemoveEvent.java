// Stand-in for the DyClaim plug-in's API (not the real one): only what SolvaTia's PluginLogs reads.
package dev.dyclaim.api.event;

public final class ClaimRemoveEvent extends ClaimEvent {
    public ClaimRemoveEvent(Claim claim) { super(claim); }
}
