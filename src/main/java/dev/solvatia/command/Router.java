/*
 * Dispatches /solvatia and its shortcut commands to command definitions, and builds help pages and
 * tab suggestions for them. A command gets its shortcut word, if any, then goes through these
 * steps in order: readiness, the cancel and confirm forms, paged admin help, the first matching
 * entry in Definition.ALL, its permission and player-only checks, and finally plain help or
 * plugin.execute. Help and tab completion use the same count of eight admin entries per page, so
 * the suggested page numbers match the pages help accepts. As a listener, it also removes the
 * "dyda" command from the client command list of players without admin visibility.
 */
package dev.solvatia.command;

import dev.solvatia.SolvaTia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;

/**
 * Runs /solvatia and its shortcut commands; a shortcut router puts "link" or "admin" in front of
 * the raw arguments.
 */
public final class Router implements CommandExecutor, TabCompleter, Listener {
  private final SolvaTia plugin;
  /**
   * When both flags are set, onCommand uses the "link" prefix, because shortcut is tested first.
   */
  private final boolean shortcut;
  private final boolean adminShortcut;

  public Router(SolvaTia plugin, boolean shortcut) {
    this(plugin, shortcut, false);
  }

  public Router(SolvaTia plugin, boolean shortcut, boolean adminShortcut) {
    this.plugin = plugin;
    this.shortcut = shortcut;
    this.adminShortcut = adminShortcut;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] raw) {
    // The prefix is added before every check, so shortcut commands go through the same matching as
    // the full command.
    var args = shortcut ? prepend(raw, "link") : adminShortcut ? prepend(raw, "admin") : raw;
    if (!plugin.ready()) {
      plugin.message(sender, "busy", Map.of());
      return true;
    }
    // Matched by exact length: "cancel" must stand alone, and "confirm" needs exactly one token
    // after it.
    if (args.length == 1 && Words.matches("cancel", args[0])) {
      plugin.cancel(sender);
      return true;
    }
    if (args.length == 2 && Words.matches("confirm", args[0])) {
      plugin.confirm(sender, args[1]);
      return true;
    }
    // Catches "admin" alone or "admin help [page]"; "admin" followed by any other word goes on to
    // the definition lookup.
    if (args.length >= 1 && Words.matches("admin", args[0])
        && (args.length == 1 || Words.matches("help", args[1]))) {
      if (!Definition.adminVisible(sender::hasPermission)) {
        plugin.message(sender, "no-permission", Map.of());
        return true;
      }
      var page = 1;
      try {
        // More than one page argument, or one that is not 1 to 99999 without sign or leading zero,
        // is reported as an invalid page; five digits always fit in an int. "admin help 0" is
        // rejected, while "admin help 12" asks for page 12 and is checked against the real page
        // count in help.
        if (args.length > 3) {
          throw new NumberFormatException();
        }
        if (args.length == 3) {
          if (!args[2].matches("[1-9][0-9]{0,4}")) {
            throw new NumberFormatException();
          }
          page = Integer.parseInt(args[2]);
        }
      } catch (NumberFormatException invalid) {
        plugin.message(sender, "help-page-invalid", Map.of());
        return true;
      }
      help(sender, true, page);
      return true;
    }
    // The first matching definition wins, so the order of Definition.ALL decides between
    // overlapping matches.
    var found = Definition.ALL.stream().filter(d -> d.match(args)).findFirst();
    if (found.isEmpty()) {
      plugin.message(sender, "usage", Map.of());
      return true;
    }
    var definition = found.get();
    if (!sender.hasPermission(definition.permission())) {
      plugin.message(sender, "no-permission", Map.of());
      return true;
    }
    if (definition.player() && !(sender instanceof Player)) {
      plugin.message(sender, "player-only", Map.of());
      return true;
    }
    // Help is answered here, after the permission and player checks, instead of being passed to
    // execute.
    if (definition.key().equals("help")) {
      help(sender, false, 1);
      return true;
    }
    // Strips the words the definition matched: a two-word definition matched against four
    // arguments receives the last two.
    plugin.execute(sender, definition,
        Arrays.copyOfRange(args, definition.words().length, args.length));
    return true;
  }

  private void help(CommandSender sender, boolean admin, int page) {
    var lang = plugin.language(sender);
    // Leaves out setinvite and help itself, keeps only admin or only non-admin entries by the
    // "admin " path prefix, and keeps only entries the sender may use.
    var visible = Definition.ALL.stream()
        .filter(d -> !d.path().equals("setinvite") && !d.key().equals("help")
            && (d.path().startsWith("admin ")) == admin && sender.hasPermission(d.permission()))
        .toList();
    // Ceiling division by eight with at least one page: 17 admin entries give (17 + 7) / 8 = 3
    // pages, and none gives 1. Non-admin help is always a single page.
    var pages = admin ? Math.max(1, (visible.size() + 7) / 8) : 1;
    if (page > pages) {
      plugin.message(sender, "help-page-invalid", Map.of());
      return;
    }
    plugin.helpHeader(sender);
    // Page 3 of 17 entries is subList(16, 17), so one entry.
    for (var definition : admin
        ? visible.subList((page - 1) * 8, Math.min(page * 8, visible.size())) : visible) {
      // The space is added only when the path is not empty, so the root entry prints as plain
      // "/solvatia".
      var root = "/solvatia" + (definition.path().isEmpty() ? "" : " ");
      // Player-only entries are still listed to the console, with a note in the sender's language.
      var playerOnly = definition.player() && !(sender instanceof Player)
          ? " (" + plugin.messages().get(false, lang, "help-player-only") + ")" : "";
      sender.sendMessage("§9" + root + Words.displayPath(definition.usage(), lang) + " §8» §7"
          + plugin.messages().get(false, lang, "help-" + definition.key()) + playerOnly);
    }
    if (admin) {
      sender.sendMessage(plugin.messages().render(false, lang, "help-page",
          Map.of("page", Integer.toString(page), "pages", Integer.toString(pages), "command",
              "/solvatia admin " + Words.display("help", lang))));
    }
    // The confirm and cancel lines appear for either unlink permission; the placeholder after
    // confirm depends on the language.
    if (!admin && (sender.hasPermission("solvatia.unlink")
        || sender.hasPermission("solvatia.admin.unlink"))) {
      for (var word : List.of("confirm", "cancel")) {
        sender.sendMessage("§9/solvatia " + Words.display(word, lang)
            + (word.equals("confirm") ? lang.equals("tr") ? " <kod>" : " <token>" : "")
            + " §8» §7" + plugin.messages().get(false, lang, "help-" + word));
      }
    }
    // Non-admin help points to admin help only for senders who can see admin commands.
    if (!admin && Definition.adminVisible(sender::hasPermission)) {
      sender.sendMessage("§9/solvatia " + Words.display("admin", lang) + " "
          + Words.display("help", lang) + " §8» §7"
          + plugin.messages().get(false, lang, "help-admin"));
    }
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] raw) {
    var args = adminShortcut ? prepend(raw, "admin") : raw;
    // The admin prefix is added first, so an admin shortcut still completes as "admin ..."; the
    // link shortcut offers nothing.
    if (shortcut || !plugin.ready()) {
      return List.of();
    }
    var result = new ArrayList<>(
        Definition.tabs(args, plugin.language(sender), sender instanceof Player,
            sender::hasPermission));
    if (args.length == 3 && Words.matches("admin", args[0]) && Words.matches("help", args[1])
        && Definition.adminVisible(sender::hasPermission)) {
      // Counted the same way as help, so the offered page numbers run from 1 to the real page
      // count, filtered by the digits typed so far.
      var total = Definition.ALL.stream()
          .filter(definition -> definition.path().startsWith("admin ")
              && sender.hasPermission(definition.permission()))
          .count();
      for (var i = 1; i <= Math.max(1, (total + 7) / 8); i++) {
        if (Integer.toString(i).startsWith(args[2])) {
          result.add(Integer.toString(i));
        }
      }
    }
    // Offers the localized "help" word after "admin"; both sides pass through Words.plain before
    // the prefix test.
    if (args.length == 2 && Words.matches("admin", args[0])
        && Definition.adminVisible(sender::hasPermission)
        && Words.plain(Words.display("help", plugin.language(sender)))
            .startsWith(Words.plain(args[1]))) {
      result.add(Words.display("help", plugin.language(sender)));
    }
    if (args.length == 1
        && (sender.hasPermission("solvatia.unlink")
            || sender.hasPermission("solvatia.admin.unlink"))) {
      for (var word : List.of("confirm", "cancel")) {
        var shown = Words.display(word, plugin.language(sender));
        if (Words.plain(shown).startsWith(Words.plain(args[0]))) {
          result.add(shown);
        }
      }
    }
    // The LinkedHashSet removes suggestions that several sources added, keeping the first order.
    return List.copyOf(new LinkedHashSet<>(result));
  }

  @EventHandler
  public void commandSuggestions(PlayerCommandSendEvent event) {
    // Hides both the plain and the namespaced "dyda" entry.
    if (!Definition.adminVisible(event.getPlayer()::hasPermission)) {
      event.getCommands().removeIf(command -> command.equalsIgnoreCase("dyda")
          || command.equalsIgnoreCase("solvatia:dyda"));
    }
  }

  /**
   * Returns a new array one longer than raw, which is left untouched: ["x"] with "link" gives
   * ["link", "x"].
   */
  private static String[] prepend(String[] raw, String word) {
    var out = new String[raw.length + 1];
    out[0] = word;
    System.arraycopy(raw, 0, out, 1, raw.length);
    return out;
  }
}
