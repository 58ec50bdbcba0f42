/*
 * Adapts the plugin to the boost bridge's host interface. Settings come straight from the plugin,
 * and link data comes from the Store. Session, readiness and console dispatch are delegated to one
 * BukkitLinkRewardHost built in the constructor. Membership is fetched from Discord on each call
 * rather than taken from the member cache.
 */
package dev.solvatia.boost;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Bot;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.reward.BukkitLinkRewardHost;
import dev.solvatia.storage.Store;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

/**
 * Host for BoostBridge: links from the Store, a fresh member from Discord, and console commands run
 * on the server thread with the same readiness and guards as the link rewards.
 */
public final class BukkitBoostHost implements BoostBridge.Host {
    private final SolvaTia plugin;
    private final BukkitLinkRewardHost commands;

    /**
     * The reward host built here supplies session(), ready() and dispatch(). Boost rewards
     * therefore wait on and guard commands exactly as link rewards do.
     */
    public BukkitBoostHost(SolvaTia plugin) { this.plugin = plugin; this.commands = new BukkitLinkRewardHost(plugin); }

    @Override public Settings settings() { return plugin.settings(); }
    /**
     * The bot generation reported to the bridge is the reward host's session value, so both
     * bridges compare against the same number.
     */
    @Override public long botGeneration() { return commands.session(); }
    @Override public boolean ready() { return commands.ready(); }
    @Override public BoostBridge.Source link(String discord) throws Exception {
        Store.LinkSnapshot snapshot = plugin.store().rewardSnapshot(discord);
        // An unlinked account yields a null link. The generation is read in the same snapshot, so
        // it belongs to exactly this lookup.
        return new BoostBridge.Source(snapshot.link().orElse(null), snapshot.generation());
    }
    /** Only the per-account generation below is read. */
    @Override public long linkGeneration() { return 0; }
    @Override public long linkGeneration(String discord) { return plugin.store().rewardGeneration(discord); }
    @Override public List<Store.Link> linkedAfter(String uuid, int limit) throws Exception { return plugin.store().linksPage(uuid, limit); }
    /** The member as Discord has it now; null (skipped) while the bot has no guild. */
    @Override public BoostBridge.Membership freshMembership(String discord) throws Exception {
        Bot bot = plugin.bot();
        Guild guild = bot == null ? null : bot.guild();
        if (guild == null) return null;
        try {
            // useCache(false) forces a REST fetch, so the boost time is current even if the cached
            // member is stale. Bot.await waits up to 30 seconds and rethrows Discord's error
            // unwrapped, which is what lets the catch below see it.
            Member member = bot.await(guild.retrieveMemberById(discord).useCache(false));
            // A null boost time from Discord becomes a null Instant, which stands for a member who
            // is not boosting.
            return new BoostBridge.Membership(true, member.getUser().isBot(),
                    member.getTimeBoosted() == null ? null : member.getTimeBoosted().toInstant());
        } catch (ErrorResponseException failure) {
            // Only UNKNOWN_MEMBER means the user is not in the guild, reported as an absent,
            // non-bot member without a boost. Any other Discord error propagates to the caller.
            if (failure.getErrorResponse() != ErrorResponse.UNKNOWN_MEMBER) throw failure;
            return new BoostBridge.Membership(false, false, null);
        }
    }
    @Override public CompletableFuture<Boolean> dispatch(String command, BooleanSupplier guard) { return commands.dispatch(command, guard); }
    @Override public void warning(String message) { plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-boost-reward-pending", Map.of())); }
}
