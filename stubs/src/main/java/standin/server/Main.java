// Stand-in server (not a real Minecraft server): command-line entry point.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Start: {@code java -jar stubs/target/stubs-1.0.0.jar [dir] [--discord <token>] [--luckperms]} (dir defaults to {@code run};
 * --discord also starts the loopback Discord stand-in, standin.discord.DiscordStandIn, and adds the console word "discord"). Every jar in
 * {@code <dir>/plugins/} is loaded (plugin.yml), its data folder is {@code <dir>/plugins/<name>}.
 * <p>Console lines (one per line on standard input):
 * <pre>
 * join &lt;name&gt;                     a player joins (UUID from "OfflinePlayer:"+name; AsyncPlayerPreLoginEvent off the main thread, then PlayerJoinEvent)
 * quit &lt;name&gt;                     the player leaves (PlayerQuitEvent)
 * join &lt;name&gt; &lt;former name&gt;     the former name's player (same UUID) joins under a new name
 * move &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [yaw pitch] / teleport &lt;name&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; &lt;cause&gt;   PlayerMoveEvent / PlayerTeleportEvent
 * kick &lt;name&gt; [reason], ban &lt;name&gt; [reason], pardon &lt;name&gt;   as a server's commands (ban kicks an online player)
 * death &lt;name&gt; [killer]            the player dies, slain by the killer if given (PlayerDeathEvent; killer: an online player or any word)
 * advancement &lt;name&gt; &lt;title&gt;       the player makes an advancement whose display announces to chat (PlayerAdvancementDoneEvent)
 * chat &lt;name&gt; &lt;text&gt;              the player chats (AsyncPlayerChatEvent off the main thread, then sent to the recipients)
 * cmd &lt;name&gt; &lt;command line&gt;      the player types /&lt;command line&gt; (PlayerCommandPreprocessEvent, then the command)
 * tab &lt;name|console&gt; &lt;partial&gt;   prints the tab completions for a partial command line (no slash)
 * perm &lt;name&gt; &lt;permission&gt; &lt;true|false&gt;   sets a permission of a player
 * op &lt;name&gt; / deop &lt;name&gt;         makes the player an operator or not
 * locale &lt;name&gt; &lt;code&gt;            sets the player's client locale (default en_us)
 * meta &lt;name&gt; &lt;key&gt; [value]       sets (or, without value, removes) player metadata, e.g. "meta alice vanished true"
 * gamerule &lt;announceAdvancements|showDeathMessages&gt; &lt;true|false&gt;
 * team &lt;name&gt; &lt;ALWAYS|NEVER|FOR_OTHER_TEAMS|FOR_OWN_TEAM|none&gt;   the player's team death-message visibility
 * stop                             disables every plug-in (onDisable) and exits
 * anything else                    a console command from a plugin.yml (or a line added by another stand-in)
 * </pre>
 * Output: "[name] text" is sent to a player, "[console] text" to the console sender, "[INFO] [Plugin] text",
 * "[WARNING] ..." and "[SEVERE] ..." are log lines (with stack traces); colour codes are removed.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // One log4j context for the server and every plug-in class loader.
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        // --discord <token>: the loopback Discord stand-in starts first, so the plug-ins see solvatia.discord.url.
        int discordAt = java.util.Arrays.asList(args).indexOf("--discord");
        var discord = discordAt >= 0 ? standin.discord.DiscordStandIn.start(args[discordAt + 1], System.out::println) : null;
        if (discord != null) System.setProperty("solvatia.discord.url", discord.baseUrl());
        StandInServer server = StandInServer.start(Path.of(args.length > 0 && !args[0].startsWith("--") ? args[0] : "run"), false);
        // --luckperms: the LuckPerms stand-in (standin.luckperms), enabled after the plug-ins in the folder.
        if (java.util.Arrays.asList(args).contains("--luckperms")) standin.luckperms.LuckPermsStandIn.load(server);
        if (discord != null) {
            discord.printTo(server::print);
            server.addConsoleCommand("discord", discord::command);
        }
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && !server.stopped(); ) {
                    try {
                        server.run(line);
                    } catch (RuntimeException e) {
                        server.print("[console] " + e);
                    }
                }
            } catch (Exception e) {
                server.print("[console] " + e);
            }
        }, "Console reader");
        console.setDaemon(true);
        console.start();
        server.waitForStop(); // until the console line "stop"
        System.exit(0);
    }
}
