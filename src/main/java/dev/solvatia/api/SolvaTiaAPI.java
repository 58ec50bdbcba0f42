/*
 * Read-only static lookup of linked accounts. Each call first finds the enabled plugin registered
 * as "SolvaTia" and checks that it is ready. getOnlineAccount answers from the plugin's cached
 * link and returns empty when the plugin is unavailable. The two find methods run the store query
 * through plugin.submit and return a future, which fails with IllegalStateException when the
 * plugin is unavailable. Every result is converted by account.
 */
package dev.solvatia.api;

import dev.solvatia.SolvaTia;
import dev.solvatia.storage.Store;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;

/**
 * Intentionally narrow, read-only public surface for looking up linked accounts.
 */
public final class SolvaTiaAPI {
    private SolvaTiaAPI() {}
    /**
     * Public copy of the stored link fields.
     */
    public record Account(UUID minecraftId, String minecraftName, String discordId, String discordName, Instant linkedAt) {}

    public static boolean isAvailable() {
        SolvaTia plugin = plugin(); return plugin != null && plugin.ready();
    }

    /** Snapshot of the cached link for a player, without touching storage. */
    public static Optional<Account> getOnlineAccount(UUID player) {
        // Returns empty rather than throwing, even for a null player, unlike the find methods.
        SolvaTia plugin = plugin(); if (plugin == null || !plugin.ready() || player == null) return Optional.empty();
        return plugin.cachedLink(player).map(SolvaTiaAPI::account);
    }

    public static CompletableFuture<Optional<Account>> findByMinecraft(UUID player) {
        // requireNonNull throws at once, before availability is checked, so a null id never yields
        // a failed future.
        Objects.requireNonNull(player); SolvaTia plugin = plugin();
        return plugin != null && plugin.ready() ? plugin.submit(() -> plugin.store().byUuid(player).map(SolvaTiaAPI::account))
                : CompletableFuture.failedFuture(new IllegalStateException("SolvaTia is unavailable"));
    }

    public static CompletableFuture<Optional<Account>> findByDiscord(String discordId) {
        Objects.requireNonNull(discordId); SolvaTia plugin = plugin();
        return plugin != null && plugin.ready() ? plugin.submit(() -> plugin.store().byDiscord(discordId).map(SolvaTiaAPI::account))
                : CompletableFuture.failedFuture(new IllegalStateException("SolvaTia is unavailable"));
    }

    /** Converts an internal store record into the public account record. */
    public static Account account(Store.Link link) {
        return new Account(link.uuid(), link.name(), link.discord(), link.discordName(), link.linkedAt());
    }

    private static SolvaTia plugin() {
        // Returns null when no plugin has that name, when it is not a SolvaTia instance, or when
        // it is disabled.
        return Bukkit.getPluginManager().getPlugin("SolvaTia") instanceof SolvaTia plugin && plugin.isEnabled() ? plugin : null;
    }
}
