/*
 * Adapts the link reward service to Bukkit and the plugin: settings, readiness and bot session
 * come from the plugin, link data comes from its store, and reward commands run as the console on
 * the main thread. The worker thread calls dispatch and blocks on the returned future.
 */
package dev.solvatia.reward;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.LinkRewardSettings;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.storage.Store;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;

public final class BukkitLinkRewardHost implements LinkRewardService.Host {
    private final SolvaTia plugin;

    public BukkitLinkRewardHost(SolvaTia plugin) { this.plugin = plugin; }

    @Override public LinkRewardSettings settings() { return plugin.settings().linkRewards(); }
    @Override public boolean mainThread() { return Bukkit.isPrimaryThread(); }
    /**
     * The applied guild must equal the configured one, so a bot still running with another guild
     * counts as not ready.
     */
    @Override public boolean ready() {
        return plugin.ready() && plugin.bot() != null && plugin.bot().usable()
                && plugin.bot().applied() != null
                && plugin.settings().guild().equals(plugin.bot().applied().guild());
    }
    @Override public long session() { return plugin.bot() == null ? -1 : plugin.bot().generation(); }
    @Override public Store.LinkSnapshot snapshot(String id) throws Exception { return plugin.store().rewardSnapshot(id); }
    @Override public long linkGeneration(String id) { return plugin.store().rewardGeneration(id); }
    @Override public boolean firstRewardEligible(Store.Link link) throws Exception { return plugin.store().firstRewardEligible(link); }
    @Override
    public CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
        plugin.onMain(() -> {
            // The task may start late, so it rechecks the deadline and guard on the main thread;
            // if orTimeout has already completed the future, isDone skips the command.
            if (result.isDone() || System.nanoTime() >= deadline || !guard.getAsBoolean()) {
                result.complete(false);
                return;
            }
            try {
                result.complete(plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command));
            } catch (Exception error) {
                result.completeExceptionally(error);
            }
        });
        return result.orTimeout(2, TimeUnit.SECONDS);
    }
    /**
     * The reason argument is dropped; only the fixed pending-reward diagnostic text is logged.
     */
    @Override public void warning(String reason) { plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-link-reward-pending", Map.of())); }
}
