/*
 * Runs staff cheat checks on online players through one command: a player name starts a check, the
 * name plus an end word stops it, and a list word shows who is under check. Each check is a
 * Session in a concurrent map keyed by player UUID. The event handlers read that map to freeze
 * movement, block some teleports and filter commands while the freeze setting is on. A repeating
 * reminder task belongs to each session, and every path that removes a session (end, quit, close)
 * cancels that task. Start also does a store lookup and Discord delivery on a background task and
 * reports the outcome to the staff member.
 */
package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.ModerationSettings;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.StaffNotices;
import dev.solvatia.storage.Store;
import dev.solvatia.util.Tasks;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class CheatCheck implements TabExecutor, Listener {
    /**
     * One running check: the checked player's UUID and name as recorded at start, the staff
     * sender's name, the start instant used for the duration log, and the reminder task that must
     * be cancelled when the session is removed.
     */
    public record Session(UUID target, String name, String staff, Instant started, Tasks.Task reminder) {}
    /**
     * Second-argument words that turn the command into an end request; they are compared after
     * lowercasing with Locale.ROOT.
     */
    static final Set<String> END = Set.of("end", "stop", "bitir", "bitti", "beenden", "terminar", "fin", "конец", "завершить");
    /**
     * Single-argument words that list active checks instead of being read as a player name, so a
     * player whose name is one of these words cannot be started by name.
     */
    static final Set<String> LIST = Set.of("list", "liste", "lista", "список");
    private final SolvaTia plugin;
    /**
     * At most one session per player UUID; putIfAbsent in start and remove in end and quit keep
     * each start and each teardown to a single caller.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public CheatCheck(SolvaTia plugin) { this.plugin = plugin; }
    public boolean active(UUID player) { return sessions.containsKey(player); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.ready()) { plugin.message(sender, "busy", Map.of()); return true; }
        if (!sender.hasPermission("solvatia.cheatcheck")) { plugin.message(sender, "no-permission", Map.of()); return true; }
        // The list form is tested before the argument count check, so one argument is either a
        // list word or a player name.
        if (args.length == 1 && LIST.contains(args[0].toLowerCase(Locale.ROOT))) { list(sender); return true; }
        // Accepts exactly "name" or "name endword"; anything else, including no arguments, prints
        // usage.
        if (args.length < 1 || args.length > 2 || (args.length == 2 && !END.contains(args[1].toLowerCase(Locale.ROOT)))) {
            plugin.message(sender, "cheatcheck-usage", Map.of()); return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            // When no online player has that exact name, an active session is searched for by its
            // recorded name, ignoring case. Only an end request can use that match; a start always
            // needs the player online.
            Session known = sessions.values().stream().filter(s -> s.name().equalsIgnoreCase(args[0])).findFirst().orElse(null);
            if (args.length == 2 && known != null) { end(sender, known.target()); return true; }
            plugin.message(sender, "cheatcheck-not-found", Map.of("player", args[0])); return true;
        }
        if (args.length == 2) end(sender, target.getUniqueId()); else start(sender, target);
        return true;
    }

    /**
     * Suggests online names matching the typed prefix, plus "list", for the first argument, and
     * one end word for the second argument, chosen by the sender's language ("bitir" for "tr",
     * otherwise "end").
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("solvatia.cheatcheck")) return List.of();
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers())
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))) names.add(player.getName());
            if ("list".startsWith(args[0].toLowerCase(Locale.ROOT))) names.add("list");
            return names;
        }
        if (args.length == 2 && "end".startsWith(args[1].toLowerCase(Locale.ROOT))) return List.of(plugin.language(sender).equals("tr") ? "bitir" : "end");
        return List.of();
    }

    /**
     * The exempt permission is checked before any state changes, so exempt players never get a
     * session or reminder.
     */
    void start(CommandSender sender, Player target) {
        if (target.hasPermission("solvatia.cheatcheck.exempt")) {
            plugin.message(sender, "cheatcheck-exempt", Map.of("player", target.getName())); return;
        }
        ModerationSettings settings = plugin.settings().moderation();
        UUID uuid = target.getUniqueId(); String name = target.getName(); String staff = sender.getName();
        // Reminder period is the configured seconds times 20 (30 s gives 600). A value of 0 or
        // less shows the reminder once instead of repeating it.
        long period = settings.reminderSeconds() * 20L;
        Tasks.Task reminder = period > 0
                ? plugin.tasks().entityTimer(target, () -> remind(target), 1L, period)
                : plugin.tasks().entity(target, () -> remind(target), 1L);
        // The reminder is scheduled before the insert, so when a session already exists the new
        // task is cancelled here and the existing session stays as it was.
        if (sessions.putIfAbsent(uuid, new Session(uuid, name, staff, plugin.clock().instant(), reminder)) != null) {
            reminder.cancel(); plugin.message(sender, "cheatcheck-already", Map.of("player", name)); return;
        }
        Optional<Store.Link> cached = plugin.cachedLink(uuid);
        // The first message uses only the cached link so the player is told at once; the
        // background task below asks the store again.
        plugin.message(target, cached.isPresent() ? "cheatcheck-linked" : "cheatcheck-unlinked", Map.of("staff", staff));
        staff("cheatcheck-notify", Map.of("staff", staff, "player", name), sender);
        plugin.message(sender, "cheatcheck-started", Map.of("player", name));
        // Runs off the calling thread: it looks up the link in the store, sends an invite to
        // unlinked players when the bot has one, asks the bot to deliver the notice, and reports
        // the result to the sender.
        plugin.submit(() -> {
            Optional<Store.Link> link = plugin.store().byUuid(uuid); Bot bot = plugin.bot();
            if (link.isEmpty()) {
                String invite = bot == null ? "" : bot.invitation();
                if (!invite.isEmpty()) plugin.message(target, "invite", Map.of("invite_url", invite));
            }
            StaffNotices.Delivery delivery = link.isEmpty() || bot == null ? null :
                    bot.staff().cheatCheck(link.get().discord(), name, staff);
            // The delivery result becomes part of a message key: no link or no bot gives
            // "cheatcheck-delivery-unlinked", otherwise the delivery name lowercased.
            String result = delivery == null ? "unlinked" : delivery.name().toLowerCase(Locale.ROOT);
            plugin.message(sender, "cheatcheck-delivery-" + result, Map.of("player", name));
            if (bot != null) bot.staff().log(bot.staff().checkLogChannel(), bot.text("log-cheatcheck-started", Map.of("staff", staff, "player", name,
                    "delivery", bot.text("cheatcheck-delivery-" + result, Map.of()))), 16755200);
            return null;
        }).exceptionally(e -> { plugin.error(e); return null; });
    }

    private void remind(Player target) {
        // Stops without effect once the player is offline or the session is gone, which covers a
        // one-shot reminder firing after end.
        if (!target.isOnline() || !sessions.containsKey(target.getUniqueId())) return;
        String lang = plugin.language(target);
        boolean linked = plugin.cachedLink(target.getUniqueId()).isPresent();
        // Title timings are fade-in, stay and fade-out in ticks. The subtitle depends on the
        // cached link state at each reminder.
        target.sendTitle(plugin.messages().render(false, lang, "cheatcheck-title", Map.of()),
                plugin.messages().render(false, lang, linked ? "cheatcheck-subtitle-linked" : "cheatcheck-subtitle-unlinked", Map.of()), 5, 70, 10);
        String sound = plugin.settings().moderation().sound();
        // An empty sound setting means no sound. A runtime failure from playSound is ignored, so
        // the title is still shown.
        if (!sound.isEmpty()) try { target.playSound(target.getLocation(), sound, 1F, 1F); } catch (RuntimeException ignored) {}
    }

    void end(CommandSender sender, UUID uuid) {
        // Removing first means that when end and quit race, only the caller that gets the session
        // cancels its reminder and writes the log.
        Session session = sessions.remove(uuid);
        if (session == null) {
            Player online = Bukkit.getPlayer(uuid);
            plugin.message(sender, "cheatcheck-none", Map.of("player", online == null ? uuid.toString() : online.getName())); return;
        }
        session.reminder().cancel(); Player target = Bukkit.getPlayer(uuid);
        if (target != null) {
            // Clears any reminder title still on the player's screen, on the player's own task.
            plugin.tasks().entity(target, target::resetTitle, 1L);
            plugin.message(target, "cheatcheck-ended-player", Map.of());
        }
        plugin.message(sender, "cheatcheck-ended", Map.of("player", session.name()));
        // Whole minutes, truncated: a check lasting 5 min 59 s logs 5.
        long minutes = Duration.between(session.started(), plugin.clock().instant()).toMinutes();
        log("log-cheatcheck-ended", Map.of("staff", sender.getName(), "player", session.name(), "minutes", Long.toString(minutes)), 5614165);
    }

    private void list(CommandSender sender) {
        if (sessions.isEmpty()) { plugin.message(sender, "cheatcheck-list-empty", Map.of()); return; }
        // Names are sorted ignoring case and joined with ", ".
        List<String> names = sessions.values().stream().map(Session::name).sorted(String.CASE_INSENSITIVE_ORDER).toList();
        plugin.message(sender, "cheatcheck-list", Map.of("players", String.join(", ", names)));
    }

    /**
     * Sends a message to each online holder of the notify permission except the given sender,
     * compared by identity; a null sender notifies all of them.
     */
    private void staff(String key, Map<String, String> values, CommandSender except) {
        for (Player player : Bukkit.getOnlinePlayers())
            if (player != except && player.hasPermission("solvatia.cheatcheck.notify")) plugin.message(player, key, values);
    }

    /**
     * Does nothing without a bot. Otherwise the Discord log post runs in the background and
     * failures go to the plugin error handler.
     */
    private void log(String key, Map<String, String> values, int color) {
        Bot bot = plugin.bot(); if (bot == null) return;
        plugin.submit(() -> { bot.staff().log(bot.staff().checkLogChannel(), bot.text(key, values), color); return null; })
                .exceptionally(e -> { plugin.error(e); return null; });
    }

    @EventHandler(ignoreCancelled = true) public void move(PlayerMoveEvent event) {
        if (!frozen(event.getPlayer())) return;
        Location from = event.getFrom(), to = event.getTo();
        // Movement that changes only head rotation keeps the same x, y and z and is allowed
        // through.
        if (to == null || (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ())) return;
        // Sends the player back to the old position but keeps the new yaw and pitch, so a frozen
        // player can still look around.
        Location back = from.clone(); back.setYaw(to.getYaw()); back.setPitch(to.getPitch()); event.setTo(back);
    }

    @EventHandler(ignoreCancelled = true) public void teleport(PlayerTeleportEvent event) {
        // Causes are compared by name, so a name the running server does not define never matches.
        // Other teleports, such as commands or plugins, are not blocked.
        if (frozen(event.getPlayer()) && Set.of("ENDER_PEARL", "CHORUS_FRUIT", "CONSUMABLE_EFFECT").contains(event.getCause().name()))
            event.setCancelled(true);
    }

    /**
     * LOWEST priority lets this filter see the command before other handlers do.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.LOWEST)
    public void command(PlayerCommandPreprocessEvent event) {
        if (!frozen(event.getPlayer())) return;
        // Takes the first word after the leading slash, lowercased. A bare "/" gives "". For
        // "/minecraft:tell bob hi" the word is "minecraft:tell" and plain is "tell", and the
        // command is allowed if either one is in the configured set.
        String word = event.getMessage().length() < 2 ? "" : event.getMessage().substring(1).split(" ", 2)[0].toLowerCase(Locale.ROOT);
        String plain = word.contains(":") ? word.substring(word.indexOf(':') + 1) : word;
        Set<String> allowed = plugin.settings().moderation().allowedCommands();
        if (!allowed.contains(word) && !allowed.contains(plain)) {
            event.setCancelled(true); plugin.message(event.getPlayer(), "cheatcheck-frozen", Map.of());
        }
    }

    @EventHandler public void quit(PlayerQuitEvent event) {
        // Leaving ends the session without an end log; staff are told, including whoever started
        // the check, and the quit is logged instead.
        Session session = sessions.remove(event.getPlayer().getUniqueId()); if (session == null) return;
        session.reminder().cancel();
        staff("cheatcheck-quit", Map.of("player", session.name(), "staff", session.staff()), null);
        log("log-cheatcheck-quit", Map.of("player", session.name(), "staff", session.staff()), 16733525);
        List<String> commands = plugin.settings().moderation().quitCommands();
        if (commands.isEmpty()) return;
        String name = session.name(); String uuid = session.target().toString();
        // Quit commands run as the console on the main thread, with {player} and {uuid} replaced
        // from the session. A failing command is reported and the rest still run.
        plugin.onMain(() -> { for (String command : commands) try {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command.replace("{player}", name).replace("{uuid}", uuid));
        } catch (RuntimeException failure) { plugin.error(failure); } });
    }

    private boolean frozen(Player player) {
        // Freezing needs an active session, a ready plugin and the freeze setting; when any of
        // these is missing, all three handlers let the player act normally.
        return sessions.containsKey(player.getUniqueId()) && plugin.ready() && plugin.settings().moderation().freeze();
    }

    /**
     * Cancels every reminder before clearing, so no reminder task outlives the sessions.
     */
    public void close() {
        for (Session session : sessions.values()) session.reminder().cancel();
        sessions.clear();
    }
}
