/*
 * Runs the staff chat command and relays staff messages both ways between the server and Discord.
 * A command passes readiness, permission, feature and text checks, then a per-sender rate limit,
 * and is then shown to every online player holding the staff permission; afterwards, if the bot is
 * usable, it is sent to the configured Discord channel as an asynchronous task. Discord messages
 * come in through receive, which runs its own checks and rate limit before handing the broadcast
 * to the main thread. Outgoing and incoming traffic each have a separate limiter.
 */
package dev.solvatia.chat;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.IngressLimit;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class StaffChat implements TabExecutor {
  public static final String PERMISSION = "solvatia.staffchat";
  public static final int MAX_MESSAGE = 500;

  private final SolvaTia plugin;
  /**
   * Keyed by player UUID, or by the single key "console" for any sender that is not a player.
   */
  private final IngressLimit outgoing;
  /**
   * Keyed by Discord author id, so Discord traffic never uses up the in-game allowance.
   */
  private final IngressLimit incoming;

  public StaffChat(SolvaTia plugin) {
    this.plugin = plugin;
    outgoing = new IngressLimit(plugin.clock(), 5, 2);
    incoming = new IngressLimit(plugin.clock(), 5, 2);
  }

  @Override
  public boolean onCommand(
      CommandSender sender, Command command, String label, String[] arguments) {
    if (!plugin.ready()) {
      plugin.message(sender, "busy", Map.of());
      return true;
    }
    if (!sender.hasPermission(PERMISSION)) {
      plugin.message(sender, "no-permission", Map.of());
      return true;
    }
    if (!plugin.settings().bridge().staffChat().enabled()) {
      plugin.message(sender, "staffchat-disabled", Map.of());
      return true;
    }
    // Arguments are joined with single spaces and capped at MAX_MESSAGE; no arguments, or text
    // that plain reduces to nothing, shows the usage message.
    var text = ChatText.plain(String.join(" ", arguments), MAX_MESSAGE);
    if (text.isEmpty()) {
      plugin.message(sender, "staffchat-usage", Map.of());
      return true;
    }
    var name = ChatText.plain(sender.getName(), 64);
    // The limiter is asked only after the text is valid, so usage errors never reach it.
    if (!outgoing.admit(sender instanceof Player p ? p.getUniqueId().toString() : "console")) {
      plugin.message(sender, "rate-limit", Map.of());
      return true;
    }
    // A player sender is passed so broadcast can make sure they see their own line; the console
    // passes null.
    broadcast("staffchat-format", Map.of("player", name, "message", text),
        sender instanceof Player p ? p : null);
    // The console is not an online player, so it gets its own copy here.
    if (!(sender instanceof Player)) {
      plugin.message(sender, "staffchat-format", Map.of("player", name, "message", text));
    }
    Bot bot = plugin.bot();
    // In-game delivery has already happened; only the Discord copy is skipped.
    if (bot == null || !bot.usable()) {
      return true;
    }
    // The body is rendered on the calling thread, while the channel id is read when the task runs.
    var body = bot.text("staffchat-to-discord", Map.of("player", name, "message", text));
    plugin.submit(() -> {
      bot.staffChat(plugin.settings().bridge().staffChat().channel(), body);
      return null;
    }).exceptionally(error -> {
      plugin.error(error);
      return null;
    });
    return true;
  }

  public void receive(String authorId, String author, String content) {
    // The checks short-circuit, so the incoming limiter is consulted only when the plugin is ready
    // and staff chat is on.
    if (!plugin.ready() || !plugin.settings().bridge().staffChat().enabled()
        || !incoming.admit(authorId)) {
      return;
    }
    var name = ChatText.plain(author, 64);
    var text = ChatText.plain(content, MAX_MESSAGE);
    if (text.isEmpty()) {
      return;
    }
    // A null sender means there is no self-echo; every recipient must hold the permission.
    plugin.onMain(() -> broadcast("staffchat-discord-format",
        Map.of("name", name, "message", text), null));
  }

  private void broadcast(String key, Map<String, String> values, Player sender) {
    // Records whether the sender was already among the permitted recipients, so they are never
    // sent the message twice.
    var reached = false;
    for (var player : plugin.getServer().getOnlinePlayers()) {
      if (player.hasPermission(PERMISSION)) {
        plugin.message(player, key, values);
        reached |= player.equals(sender);
      }
    }
    // The sender always sees their own message, even if not among the recipients.
    if (sender != null && !reached) {
      plugin.message(sender, key, values);
    }
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] arguments) {
    return List.of();
  }
}
