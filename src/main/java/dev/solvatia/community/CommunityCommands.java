/*
 * Routes the chat-toggle and giveaway commands: handles claims a key, and execute captures the
 * sender's language and player id before handing the work to plugin.submit. Inside the task,
 * permission and online status are checked through plugin.mainValue. The definition key then picks
 * a branch that either waits, with a timeout, on giveaway or chat futures, or rewrites bot.yml,
 * and replies to the sender. Every failure reaches one exceptionally handler, which maps it to a
 * message key.
 */
package dev.solvatia.community;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;
import dev.solvatia.command.Words;
import dev.solvatia.linking.Linking;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Chat and giveaway commands, run off the main thread. */
public final class CommunityCommands {
	/**
	 * Chat command keys matched exactly; giveaway keys are matched by prefix in handles instead.
	 */
	private static final Set<String> KEYS = Set.of(
			"chat-inbound", "chat-to-minecraft", "chat-to-discord", "chat-both");

	private final SolvaTia plugin;

	public CommunityCommands(SolvaTia plugin) {
		this.plugin = plugin;
	}

	/** Whether this class executes the command with the given key. */
	public boolean handles(String key) {
		// Any key starting with "giveaway-" is claimed, so a giveaway key with no case below falls
		// to the default branch and gets the usage message.
		return KEYS.contains(key) || key.startsWith("giveaway-");
	}

	public void execute(CommandSender sender, Definition d, String[] args) {
		plugin.actor(sender);
		String language = plugin.language(sender);
		// Console senders get a null id; the language and id are read here, before the task is
		// submitted.
		UUID playerId = sender instanceof Player p ? p.getUniqueId() : null;
		plugin.submit(() -> {
			// Permission is checked again inside the task; non-player senders skip the online
			// test.
			if (!plugin.mainValue(() -> sender.hasPermission(d.permission())
					&& (!(sender instanceof Player p) || p.isOnline()))) {
				throw new Linking.Rejected("no-permission");
			}
			switch (d.key()) {
				case "giveaway-start" -> {
					if (plugin.giveaways() == null) {
						throw new IllegalStateException();
					}
					// The first two arguments are parsed as long and int and the rest become the
					// prize, e.g. "3600 2 Diamond Sword" gives prize "Diamond Sword";
					// NumberFormatException is an IllegalArgumentException, so bad numbers produce
					// the usage message.
					String prize = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
					// Waiting more than 15 seconds throws TimeoutException, which is reported as
					// "failed".
					var id = plugin.giveaways().start(Long.parseLong(args[0]), Integer.parseInt(args[1]),
							prize).get(15, TimeUnit.SECONDS);
					plugin.message(sender, "giveaway-created", Map.of("id", id));
				}
				case "giveaway-end", "giveaway-cancel" -> {
					if (plugin.giveaways() == null) {
						throw new IllegalStateException();
					}
					// Ids must be exactly 32 lowercase hex characters; anything else is reported
					// as usage.
					if (!args[0].matches("[0-9a-f]{32}")) {
						throw new IllegalArgumentException();
					}
					var action = d.key().equals("giveaway-end") ? plugin.giveaways().end(args[0])
							: plugin.giveaways().cancel(args[0]);
					// A false result means no such giveaway and selects "giveaway-not-found".
					var accepted = action.get(15, TimeUnit.SECONDS);
					plugin.message(sender, accepted ? (d.key().equals("giveaway-end") ? "giveaway-ending"
							: "giveaway-cancelled-admin") : "giveaway-not-found", Map.of());
				}
				case "giveaway-list" -> {
					if (plugin.giveaways() == null) {
						throw new IllegalStateException();
					}
					var list = plugin.giveaways().list().get(5, TimeUnit.SECONDS);
					// An empty list sends "giveaway-none", and the loop below then runs zero
					// times.
					if (list.isEmpty()) {
						plugin.message(sender, "giveaway-none", Map.of());
					}
					for (var item : list) {
						// The state is localized through a derived key, e.g. state "ACTIVE" looks
						// up "giveaway-state-active".
						plugin.message(sender, "giveaway-list-entry", Map.of(
								"id", item.id(), "prize", item.prize(),
								"state", plugin.messages().get(false, language,
										"giveaway-state-" + item.state().toLowerCase(Locale.ROOT))));
					}
				}
				case "chat-inbound" -> {
					// The on/off word is parsed before any lookup, so a bad word fails as usage
					// without touching chat data.
					boolean enabled = enabled(args[0]);
					var preference = plugin.chat().preference(playerId).get(5, TimeUnit.SECONDS);
					// When the stored value already matches, the task returns early, before the
					// stricter check below.
					if (preference.inbound() == enabled) {
						plugin.message(sender, enabled ? "chat-personal-already-on" : "chat-personal-already-off",
								Map.of());
						return null;
					}
					// Changing the preference requires an online Player, so a console sender is
					// rejected here.
					if (!plugin.mainValue(() -> sender.hasPermission(d.permission()) && sender instanceof Player p
							&& p.isOnline())) {
						throw new Linking.Rejected("no-permission");
					}
					plugin.chat().preference(playerId, "inbound", enabled).get(5, TimeUnit.SECONDS);
					plugin.message(sender, enabled ? "chat-personal-on" : "chat-personal-off", Map.of());
				}
				case "chat-to-minecraft", "chat-to-discord", "chat-both" -> {
					boolean enabled = enabled(args[0]);
					// chat-to-minecraft sets only inbound, chat-to-discord sets only outbound, and
					// chat-both sets both.
					boolean inbound = !d.key().equals("chat-to-discord");
					boolean outbound = !d.key().equals("chat-to-minecraft");
					var before = plugin.settings();
					String direction = inbound && outbound ? "Discord ↔ Minecraft"
							: inbound ? "Discord → Minecraft" : "Minecraft → Discord";
					// The file is rewritten only if at least one affected direction differs from
					// the requested state.
					if ((inbound && before.chat().toMinecraft() != enabled)
							|| (outbound && before.chat().toDiscord() != enabled)) {
						var changes = new LinkedHashMap<String, Object>();
						if (inbound) {
							changes.put("chat.discord-to-minecraft", enabled);
						}
						if (outbound) {
							changes.put("chat.minecraft-to-discord", enabled);
						}
						// The validator receives the pre-change snapshot and the candidate
						// settings.
						plugin.configuration().change("bot.yml", changes,
								next -> plugin.bot().validateChanges(before, next));
						plugin.chat().invalidate();
						plugin.chat().pause("both", false);
						// Compares the snapshot taken before the write with the settings read
						// after it.
						if (before.needsRestart(plugin.settings())) {
							plugin.message(sender, "restart-required", Map.of());
						}
						plugin.message(sender, enabled ? "chat-enabled" : "chat-disabled",
								Map.of("direction", direction));
					} else {
						plugin.message(sender, enabled ? "chat-already-on" : "chat-already-off",
								Map.of("direction", direction));
					}
				}
				default -> throw new IllegalArgumentException();
			}
			return null;
		}).exceptionally(error -> {
			var cause = error;
			// Strips CompletionException and ExecutionException wrappers until a cause with a
			// message key or usage meaning is reached.
			while (cause.getCause() != null && (cause instanceof CompletionException || cause instanceof ExecutionException)) {
				cause = cause.getCause();
			}
			if (cause instanceof Linking.Rejected rejected) {
				plugin.message(sender, rejected.key, Map.of());
			} else if (cause instanceof IllegalArgumentException) {
				plugin.message(sender, "usage", Map.of());
			} else {
				// The original error, not the unwrapped cause, is passed to plugin.error.
				plugin.message(sender, "failed", Map.of("event", plugin.error(error)));
			}
			return null;
		});
	}

	/**
	 * Accepts on/enable as true and off/disable as false; any other word throws, which becomes the
	 * usage message.
	 */
	private static boolean enabled(String value) {
		if (Words.matches("on", value) || Words.matches("enable", value)) {
			return true;
		}
		if (Words.matches("off", value) || Words.matches("disable", value)) {
			return false;
		}
		throw new IllegalArgumentException();
	}
}
