/*
 * Handles the report command: it checks the target, cleans the reason, applies a per-actor
 * cooldown, notifies staff in game and then posts to Discord. The reporter always gets a "sent"
 * message, either at once when there is no bot or after the background post, whether it succeeded
 * or failed. The cooldown map holds the last report time per actor and is pruned on each accepted
 * report.
 */
package dev.solvatia.moderation;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.Bot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** Player reports delivered to Discord and acknowledged to the reporter. */
public final class Reports implements TabExecutor {
    /**
     * Longest reason kept, in characters; longer text is cut off.
     */
    static final int MAX_REASON = 200;
    private final SolvaTia plugin;
    /**
     * Last accepted report time, keyed by plugin.actor(sender).
     */
    private final Map<String, Instant> last = new ConcurrentHashMap<>();

    public Reports(SolvaTia plugin) { this.plugin = plugin; }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.ready()) { plugin.message(sender, "busy", Map.of()); return true; }
        if (!sender.hasPermission("solvatia.report")) { plugin.message(sender, "no-permission", Map.of()); return true; }
        if (args.length < 2) { plugin.message(sender, "player-report-usage", Map.of()); return true; }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) { plugin.message(sender, "player-report-not-found", Map.of("player", args[0])); return true; }
        // Self-reports are caught by comparing names ignoring case, so the console can report any
        // player.
        if (target.getName().equalsIgnoreCase(sender.getName())) { plugin.message(sender, "player-report-self", Map.of()); return true; }
        // Joins the words after the target name, turns control characters such as newlines into
        // spaces and trims the ends.
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length))
                .replaceAll("\\p{Cntrl}", " ").strip();
        if (reason.length() > MAX_REASON) reason = reason.substring(0, MAX_REASON);
        String key = plugin.actor(sender); Instant now = plugin.clock().instant();
        int cooldown = plugin.settings().moderation().reportCooldown();
        Instant previous = last.get(key);
        // The cooldown is skipped when it is zero or less, or when the reporter holds the notify
        // permission. Remaining time in whole seconds: last report at 100, cooldown 60, now 130
        // gives 30.
        if (cooldown > 0 && previous != null && now.isBefore(previous.plusSeconds(cooldown))
                && !sender.hasPermission("solvatia.report.notify")) {
            plugin.message(sender, "player-report-cooldown", Map.of("seconds",
                    Long.toString(previous.plusSeconds(cooldown).getEpochSecond() - now.getEpochSecond())));
            return true;
        }
        last.put(key, now);
        // Drops entries older than the cooldown, or older than 1 second when the cooldown is 0, so
        // the map holds only recent reporters.
        last.values().removeIf(time -> now.isAfter(time.plusSeconds(Math.max(cooldown, 1))));
        Location at = target.getLocation();
        // Report location comes from the target at report time; a missing world is shown as "?".
        Map<String, String> values = Map.of("reporter", sender.getName(), "player", target.getName(), "reason", reason,
                "world", at.getWorld() == null ? "?" : at.getWorld().getName(),
                "x", Integer.toString(at.getBlockX()), "y", Integer.toString(at.getBlockY()), "z", Integer.toString(at.getBlockZ()));
        for (Player staff : Bukkit.getOnlinePlayers())
            if (staff.hasPermission("solvatia.report.notify")) plugin.message(staff, "player-report-staff", values);
        Bot bot = plugin.bot();
        if (bot == null) { plugin.message(sender, "player-report-sent", Map.of()); return true; }
        plugin.submit(() -> {
            // The acknowledgement comes only after the post attempt. A failed post logs a warning
            // only when a reports channel is configured.
            boolean posted = bot.staff().report(bot.text("log-report", values) + "\n" + bot.text("log-report-location", values));
            plugin.message(sender, "player-report-sent", Map.of());
            if (!posted && !plugin.settings().moderation().reportChannel().isEmpty()) plugin.getLogger().warning(
                    "A player report could not be posted to Discord; check the reports channel and bot permissions.");
            return null;
        }).exceptionally(e -> { plugin.error(e); plugin.message(sender, "player-report-sent", Map.of()); return null; });
        return true;
    }

    /**
     * Suggests online names matching the typed prefix, leaving out the sender's own name, and only
     * for the first argument.
     */
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1 && sender.hasPermission("solvatia.report")) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) if (!player.getName().equalsIgnoreCase(sender.getName())
                    && player.getName().toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))) names.add(player.getName());
            return names;
        }
        return List.of();
    }
}
