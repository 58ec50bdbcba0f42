// Stand-in plug-ins (not the real ones): PlaceholderAPI, DyClaim, DyHomes and DyRTP. Each is loaded from a jar that holds
// only its plugin.yml (stubs/src/plugins/<name>/, built as stubs/target/stubs-1.0.0-<name>.jar) and adds console lines.
package standin.plugins;

import dev.dyclaim.api.event.ClaimCreateEvent;
import dev.dyclaim.api.event.ClaimEvent.Claim;
import dev.dyclaim.api.event.ClaimRemoveEvent;
import dev.dyclaim.api.event.ClaimTransferEvent;
import dev.dyclaim.api.event.ClaimTrustChangeEvent;
import dev.dyhomes.api.event.DyHomesTeleportEvent;
import dev.dyhomes.api.event.HomePublicChangeEvent;
import dev.dyhomes.api.event.WarpChangeEvent;
import dev.dyrtp.api.event.DyRtpPostTeleportEvent;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.StandInServer;

public final class StandInPlugins {
    private StandInPlugins() {}

    /** Keeps the registered expansions. Console: papi &lt;player&gt; &lt;text&gt; prints the text with %identifier_params% replaced. */
    public static final class PlaceholderAPI extends JavaPlugin {
        private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
        private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

        /** What PlaceholderExpansion.register() does: false while disabled or when the identifier is taken. */
        public boolean register(PlaceholderExpansion expansion) {
            return isEnabled() && expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
        }

        @Override public void onEnable() {
            ((StandInServer) getServer()).addConsoleCommand("papi", rest -> {
                String[] a = rest.split(" ", 2);
                if (a.length < 2) { getServer().getConsoleSender().sendMessage("Usage: papi <player> <text>"); return; }
                OfflinePlayer player = getServer().getPlayerExact(a[0]);
                getServer().getConsoleSender().sendMessage(PLACEHOLDER.matcher(a[1]).replaceAll(found -> {
                    PlaceholderExpansion expansion = expansions.get(found.group(1).toLowerCase(Locale.ROOT));
                    String value = expansion == null ? null : expansion.onRequest(player, found.group(2));
                    return Matcher.quoteReplacement(value == null ? found.group() : value);
                }));
            });
        }

        @Override public void onDisable() { expansions.clear(); }
    }

    /** Console: dyclaim &lt;create|remove|trust|untrust|transfer&gt; &lt;owner&gt; &lt;chunkX&gt; &lt;chunkZ&gt; [player|new owner] */
    public static final class DyClaim extends JavaPlugin {
        @Override public void onEnable() {
            fires(this, "dyclaim <create|remove|trust|untrust|transfer> <owner> <chunkX> <chunkZ> [player|new owner]", a -> {
                Claim claim = new Claim("world", Integer.parseInt(a[2]), Integer.parseInt(a[3]), a[1]);
                return switch (a[0]) {
                    case "create" -> new ClaimCreateEvent(claim);
                    case "remove" -> new ClaimRemoveEvent(claim);
                    case "trust", "untrust" -> new ClaimTrustChangeEvent(claim, uuid(a[4]), a[0].equals("trust"));
                    case "transfer" -> new ClaimTransferEvent(claim, uuid(a[1]), uuid(a[4]));
                    default -> null;
                };
            });
        }
    }

    /** Console: dyhomes warp &lt;create|delete|move&gt; &lt;warp&gt; &lt;player|console&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt;,
     *  dyhomes &lt;public|private&gt; &lt;owner&gt; &lt;home&gt;, dyhomes teleport &lt;player&gt; &lt;home|warp&gt; &lt;name&gt; */
    public static final class DyHomes extends JavaPlugin {
        @Override public void onEnable() {
            fires(this, "dyhomes warp <create|delete|move> <warp> <player|console> <x> <y> <z> | dyhomes <public|private> <owner> <home>"
                    + " | dyhomes teleport <player> <home|warp> <name>", a -> switch (a[0]) {
                case "warp" -> new WarpChangeEvent(new WarpChangeEvent.Warp(a[2], new WarpChangeEvent.Position("world",
                        Double.parseDouble(a[4]), Double.parseDouble(a[5]), Double.parseDouble(a[6]))),
                        a[3].equals("console") ? getServer().getConsoleSender() : getServer().getPlayerExact(a[3]),
                        a[1].equals("create"), a[1].equals("delete"));
                case "public", "private" -> new HomePublicChangeEvent(new HomePublicChangeEvent.Home(a[2], uuid(a[1]), a[0].equals("public")));
                case "teleport" -> new DyHomesTeleportEvent(online(this, a[1]), online(this, a[1]).getLocation(),
                        DyHomesTeleportEvent.Kind.valueOf(a[2].toUpperCase(Locale.ROOT)), a[3]);
                default -> null;
            });
        }
    }

    /** Console: dyrtp &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; */
    public static final class DyRTP extends JavaPlugin {
        @Override public void onEnable() {
            fires(this, "dyrtp <player> <x> <y> <z>", a -> {
                Player player = online(this, a[0]);
                return new DyRtpPostTeleportEvent(player, new Location(player.getWorld(),
                        Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3])));
            });
        }
    }

    /** Adds the console line (named by the usage's first word) that fires the event its words make. */
    private static void fires(JavaPlugin plugin, String usage, Function<String[], Event> event) {
        ((StandInServer) plugin.getServer()).addConsoleCommand(usage.split(" ")[0], rest -> {
            Event fired;
            try {
                fired = event.apply(rest.split(" +"));
            } catch (RuntimeException invalid) {
                fired = null;
            }
            if (fired == null) plugin.getServer().getConsoleSender().sendMessage("Usage: " + usage);
            else if (plugin.isEnabled()) plugin.getServer().getPluginManager().callEvent(fired);
        });
    }

    private static Player online(JavaPlugin plugin, String name) {
        Player player = plugin.getServer().getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    /** The UUID the stand-in server gives a name. */
    private static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
}
