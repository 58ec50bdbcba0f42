/*
 * Captures a bot token that a permitted player types as their next command, so the value is never
 * run as a command and later listeners see only a placeholder. open records a 60-second pending
 * entry per player. preprocess then hides that player's next command, checks it, marks the entry
 * submitted and hands the save to plugin.submit. The pending map is shared by the server thread
 * and that task, and removals pass the exact entry they saw, so a stale step cannot discard a
 * newer entry.
 */
package dev.solvatia.command;

import dev.solvatia.SolvaTia;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/** Consumes the MC-only next direct value from an eligible administrator. */
public final class TokenSetup implements Listener, AutoCloseable {
  /**
   * Checked in open, again on submission, and again inside the save task through current.
   */
  public static final String PERMISSION = "solvatia.admin.bot.token";

  /**
   * Written into each hidden event so any later listener sees this text instead of what was typed.
   */
  private static final String HIDDEN = "/solvatia-token-hidden";

  /**
   * The random nonce makes entries from separate open calls unequal, so remove(actor, entry) and
   * replace only match the entry they were given.
   */
  private record Entry(Player player, Instant expires, UUID nonce, boolean submitted) {
    Entry submittedEntry() {
      return new Entry(player, expires, nonce, true);
    }
  }

  private final SolvaTia plugin;
  private final Map<UUID, Entry> pending = new ConcurrentHashMap<>();
  /**
   * Volatile so the save task's thread sees close.
   */
  private volatile boolean closed;

  public TokenSetup(SolvaTia plugin) {
    this.plugin = plugin;
  }

  public void open(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      say(sender, "player-only");
      return;
    }
    if (!player.hasPermission(PERMISSION)) {
      say(sender, "no-permission");
      return;
    }
    if (closed || !plugin.ready() || !player.isOnline()) {
      say(sender, "token-entry-failed");
      return;
    }
    if (environment()) {
      say(sender, "token-entry-environment");
      return;
    }
    synchronized (pending) {
      // An entry expiring exactly now is dropped, because isBefore is false on equality, so the
      // cap counts only live entries.
      pending.entrySet().removeIf(e -> !plugin.clock().instant().isBefore(e.getValue().expires()));
      // A player who is already pending may reopen past the cap of 128, which replaces their entry
      // with a fresh window and nonce.
      if (pending.size() >= 128 && !pending.containsKey(player.getUniqueId())) {
        say(player, "token-entry-busy");
        return;
      }
      pending.put(
          player.getUniqueId(),
          new Entry(player, plugin.clock().instant().plusSeconds(60), UUID.randomUUID(), false));
    }
    say(player, "token-entry-prompt");
  }

  /**
   * Runs first and also on already-cancelled events, so the value is replaced before other
   * listeners handle it.
   */
  @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
  public void preprocess(PlayerCommandPreprocessEvent event) {
    String raw = event.getMessage();
    Player player = event.getPlayer();
    // An inline form such as "/solvatia bot token abc" is hidden and rejected whether or not an
    // entry is pending.
    if (directValue(raw)) {
      hide(event);
      say(player, player.hasPermission(PERMISSION) ? "token-entry-invalid" : "no-permission");
      return;
    }
    UUID actor = player.getUniqueId();
    Entry entry = pending.get(actor);
    if (entry == null) {
      return;
    }
    // With an entry pending, the player's next command of any kind is hidden and consumed.
    hide(event);
    if (cancelCommand(raw)) {
      pending.remove(actor, entry);
      say(player, "cancelled");
      return;
    }
    // The identity test catches a rejoin, where the stored Player object differs from the sender.
    if (closed
        || entry.player() != player
        || !plugin.clock().instant().isBefore(entry.expires())) {
      pending.remove(actor, entry);
      say(player, "token-entry-expired");
      return;
    }
    if (!player.hasPermission(PERMISSION)) {
      pending.remove(actor, entry);
      say(player, "no-permission");
      return;
    }
    // While a save runs, further commands are hidden but leave the entry in place.
    if (entry.submitted()) {
      say(player, "token-entry-busy");
      return;
    }
    // "/abc" becomes "abc", since the value arrives as a command.
    String token = raw.startsWith("/") ? raw.substring(1) : raw;
    if (!validToken(token)) {
      pending.remove(actor, entry);
      say(player, "token-entry-invalid");
      return;
    }
    if (environment()) {
      pending.remove(actor, entry);
      say(player, "token-entry-environment");
      return;
    }
    Entry submitted = entry.submittedEntry();
    // Fails if leave, close or a reopen changed the entry meanwhile; nothing is then saved or
    // reported.
    if (!pending.replace(actor, entry, submitted)) {
      return;
    }
    var future =
        plugin.submit(
            () -> {
              boolean persisted = false;
              try {
                // Re-checks the entry through plugin.mainValue before the audit record and the
                // write.
                if (!plugin.mainValue(() -> current(actor, submitted))) {
                  say(player, "token-entry-expired");
                  return null;
                }
                if (environment()) {
                  say(player, "token-entry-environment");
                  return null;
                }
                plugin.audit().write("mc:" + actor, "token-change", "bot.yml", "requested");
                plugin
                    .configuration()
                    .change(
                        "bot.yml",
                        "token",
                        token,
                        candidate -> {
                          // The callback passed to change throws to reject the candidate, and the
                          // catch below reports that as a failure.
                          if (candidate.tokenSource().equals("environment")) {
                            throw new IllegalStateException("Environment token is active");
                          }
                          if (!plugin.mainValue(() -> current(actor, submitted))) {
                            throw new IllegalStateException("Token entry expired");
                          }
                        });
                // Set only once change returns, so a failure in restart or the second audit still
                // reports the token as saved.
                persisted = true;
                plugin.bot().restart();
                plugin.audit().write("mc:" + actor, "token-change", "bot.yml", "saved");
                say(player, "token-entry-saved");
                return null;
              } catch (Exception failure) {
                plugin.error(failure);
                say(player, persisted ? "token-entry-saved" : "token-entry-failed");
                return null;
              } finally {
                // Ends the entry whatever happened, but only if it is still this submitted
                // instance.
                pending.remove(actor, submitted);
              }
            });
    // Handles the future completing exceptionally, which the task's own catch does not cover, with
    // the same cleanup.
    future.exceptionally(
        failure -> {
          pending.remove(actor, submitted);
          plugin.error(failure);
          say(player, "token-entry-failed");
          return null;
        });
  }

  private boolean current(UUID actor, Entry entry) {
    // Needs the very submitted instance still stored and the server's Player for this UUID to be
    // the same object, so a reopen or rejoin makes it false.
    return !closed
        && plugin.ready()
        && pending.get(actor) == entry
        && plugin.clock().instant().isBefore(entry.expires())
        && entry.player().isOnline()
        && plugin.getServer().getPlayer(actor) == entry.player()
        && entry.player().hasPermission(PERMISSION);
  }

  private boolean environment() {
    return plugin.settings().tokenSource().equals("environment");
  }

  /**
   * 31 characters fail and 32 pass; only letters, digits, underscore, dot and hyphen are allowed.
   */
  public static boolean validToken(String token) {
    return token != null
        && token.length() >= 32
        && token.length() <= 512
        && token.matches("[A-Za-z0-9_.-]+");
  }

  static boolean directValue(String raw) {
    // "/plugin:SolvaTia admin bot token X" gives root "solvatia" and offset 2, and its five words
    // exceed offset plus two, so it matches.
    String[] words = raw.strip().split("\\s+");
    if (words.length < 4 || !words[0].startsWith("/")) return false;
    String root = words[0].substring(1).toLowerCase(java.util.Locale.ROOT);
    int colon = root.lastIndexOf(':');
    if (colon >= 0) root = root.substring(colon + 1);
    if (!Set.of("dyda", "solvatia", "discord").contains(root)) return false;
    int offset = words.length > 1 && Words.matches("admin", words[1]) ? 2 : 1;
    return words.length > offset + 2
        && Words.matches("bot", words[offset])
        && Words.matches("token", words[offset + 1]);
  }

  private static boolean cancelCommand(String raw) {
    String[] words = raw.strip().split("\\s+");
    // Exactly two words, as in "/discord cancel".
    if (words.length != 2 || !words[0].startsWith("/")) return false;
    String root = words[0].substring(1).toLowerCase(java.util.Locale.ROOT);
    int colon = root.lastIndexOf(':');
    if (colon >= 0) root = root.substring(colon + 1);
    return Set.of("dyda", "solvatia", "discord").contains(root)
        && Words.matches("cancel", words[1]);
  }

  private static void hide(PlayerCommandPreprocessEvent event) {
    event.setCancelled(true);
    event.setMessage(HIDDEN);
  }

  private void say(CommandSender to, String key) {
    plugin.message(to, key, Map.of());
  }

  public void leave(UUID actor) {
    // Removes whatever entry the player has, so a running save then fails current, and its
    // conditional remove does nothing.
    pending.remove(actor);
  }

  public void clear() {
    pending.clear();
  }

  @Override
  public void close() {
    // The flag stays set after the map is emptied, so later open calls refuse and later commands
    // report expiry.
    closed = true;
    clear();
  }
}
