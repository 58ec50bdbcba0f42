/*
 * Refuses logins from players who have no linked account, when the link requirement is on, and
 * shows them a newly issued link code. The check runs on the asynchronous pre-login event: it
 * blocks for up to eight seconds on a background task that reads the store and issues the code. A
 * linked player, an operator when operator bypass is set, or a login another handler already
 * refused is left alone. Any failure other than an "already linked" rejection still refuses the
 * login, with an "unavailable" message.
 */
package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;
import dev.solvatia.linking.Linking;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;

/**
 * Login-time enforcement: players without a linked account are refused and
 * shown a freshly issued link code.
 */
public final class JoinGate implements Listener {
    private final SolvaTia plugin;

    public JoinGate(SolvaTia plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH)
    public void login(AsyncPlayerPreLoginEvent event) {
        // Returns early when an earlier handler has already refused the login, the plugin is not
        // ready or linking is not required.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED || !plugin.ready()
                || !plugin.settings().moderation().requireLink()) return;
        UUID uuid = event.getUniqueId(); String name = event.getName();
        if (plugin.settings().moderation().bypassOps() && Bukkit.getOfflinePlayer(uuid).isOp()) return;
        // The setting "auto" falls back to the bot language here for the kick message.
        String lang = plugin.settings().language().equals("auto")
                ? plugin.settings().botLanguage() : plugin.settings().language();
        String text;
        try {
            var values = plugin.submit(() -> {
                // An empty result means the player is already linked and the login goes ahead.
                if (plugin.store().byUuid(uuid).isPresent()) return Optional.<Map<String, String>>empty();
                Bot bot = plugin.bot();
                Linking.Issued issued = plugin.linking().issueOffline(uuid, name, plugin.settings(),
                        bot != null && bot.usable());
                String invite = bot == null ? null : bot.invitation();
                return Optional.<Map<String, String>>of(Map.of("code", issued.code(),
                        "minutes", Integer.toString(Math.max(1, issued.seconds() / 60)), "invite", invite == null ? "" : invite));
            }).get(8, TimeUnit.SECONDS);
            if (values.isEmpty()) return;
            text = plugin.messages().render(false, lang, "require-link-kick", values.get());
            if (!values.get().get("invite").isEmpty())
                text += "\n" + plugin.messages().render(false, lang, "require-link-invite", values.get());
        } catch (Exception unavailable) {
            Throwable cause = unavailable.getCause();
            // ExecutionException carries the task's failure as its cause. An "already-linked"
            // rejection means linking finished in the meantime, so the login is allowed; other
            // rejections refuse it without an error report, while timeouts and other failures are
            // reported.
            if (cause instanceof Linking.Rejected rejected && rejected.key.equals("already-linked")) return;
            if (!(cause instanceof Linking.Rejected)) plugin.error(unavailable);
            text = plugin.messages().render(false, lang, "require-link-unavailable", Map.of());
        }
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, text);
    }
}
