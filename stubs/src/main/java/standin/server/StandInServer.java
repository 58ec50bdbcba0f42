// Stand-in server (not a real Minecraft server): the org.bukkit.Server, its main thread, console lines and output.
package standin.server;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.AdvancementDisplay;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * In-process API (for JUnit tests of a plug-in whose classes are on the test class path):
 * <pre>
 * StandInServer server = StandInServer.start(Path dir);   // main thread running; jars in dir/plugins loaded
 * Plugin p = server.load(ClassLoader loader);             // plugin.yml from the loader; onLoad + onEnable
 * Plugin p = server.load(ClassLoader loader, InputStream pluginYml);
 * server.run("join alice");                                // a console line (see Main); waits until done
 * server.sync(Runnable action);                            // runs on the main thread, waits (sync events must be fired there)
 * List&lt;String&gt; lines = server.drain();                    // printed lines since the last drain/await
 * String line = server.await(l -> l.contains("x"), Duration.ofSeconds(5)); // skips to the first match, else AssertionError
 * server.stop();                                           // onDisable of every plug-in; main thread ends
 * server.addConsoleCommand("discord", rest -> ...);        // another stand-in adds a console line (runs on the main thread)
 * server.print("[discord] text");                          // another stand-in prints a line
 * </pre>
 * Printed lines have colour codes removed: "[name] text" sent to a player, "[console] text" sent to the console
 * sender, "[INFO] [Plugin] text" / "[WARNING] ..." / "[SEVERE] ..." log lines (log4j root, which plug-in loggers feed).
 */
public final class StandInServer implements Server {
    final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler(this);
    private final Path dir;
    private final boolean record;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running = true, stopping;
    private final Map<UUID, FakePlayer> known = new ConcurrentHashMap<>();
    private final Map<String, FakePlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Consumer<String>> extensions = new ConcurrentHashMap<>();
    private final Map<String, Team.OptionStatus> teams = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>(Map.of(GameRule.ANNOUNCE_ADVANCEMENTS, true, GameRule.SHOW_DEATH_MESSAGES, true));
    private final List<String> lines = new ArrayList<>();
    private int cursor;
    private final AtomicInteger threads = new AtomicInteger();
    /** Tick length (standin.tick-millis, default 50: 20 ticks a second) and the start times of the last 1200 ticks. */
    private final long tickNanos = Long.getLong("standin.tick-millis", 50) * 1_000_000L;
    private final long[] tickTimes = new long[1200];
    private long ticks;
    private AbstractAppender appender;

    private final World world = new World() {
        @Override public String getName() { return "world"; }
        // Only game rules present in the rules map have a value here: the map starts with
        // ANNOUNCE_ADVANCEMENTS and SHOW_DEATH_MESSAGES, and the gamerule console line is the only
        // code that adds to it. Any other rule gives null, unlike a Bukkit world, which returns
        // the current or default value of every game rule.
        @Override public <T> T getGameRuleValue(GameRule<T> rule) { return rule.getType().cast(rules.get(rule)); }
    };
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        /** Logged, as a server does; the stand-in's appender prints it as "[console] text". */
        @Override public void sendMessage(String message) { if (appender != null) LogManager.getLogger("Console").info(message); else tell("console", message); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String name) { return plugins.permitted(true, Map.of(), name); }
        @Override public boolean isOp() { return true; }
    };

    private StandInServer(Path dir, boolean record) { this.dir = dir; this.record = record; main.setDaemon(true); }

    public static StandInServer start(Path dir) { return start(dir, true); }

    static StandInServer start(Path dir, boolean record) {
        StandInServer server = new StandInServer(dir.toAbsolutePath(), record);
        server.installLogging();
        Bukkit.setServer(server);
        server.main.start();
        server.sync(() -> {
            server.log(java.util.logging.Level.INFO, "Starting stand-in server in " + server.dir, null);
            try { server.plugins.loadJars(server.dir.resolve("plugins")); } catch (Exception e) { server.log(java.util.logging.Level.SEVERE, "Plug-in folder", e); }
            server.plugins.enableAll();
            server.log(java.util.logging.Level.INFO, "Done! Type a console line (see standin.server.Main)", null);
        });
        return server;
    }

    public Plugin load(ClassLoader loader) {
        return load(loader, Objects.requireNonNull(loader.getResourceAsStream("plugin.yml"), "plugin.yml not found"));
    }

    public Plugin load(ClassLoader loader, InputStream pluginYml) {
        Plugin[] loaded = new Plugin[1];
        sync(() -> {
            try (pluginYml) {
                JavaPlugin plugin = plugins.load(loader, pluginYml);
                plugins.enable(plugin);
                loaded[0] = plugin;
            } catch (Exception e) {
                throw new IllegalStateException("Could not load plug-in", e);
            }
        });
        return loaded[0];
    }

    /** Runs one console line (see Main); from another thread it waits until the line is fully done. */
    public void run(String line) {
        if (!running) throw new IllegalStateException("The stand-in server is stopped");
        String[] parts = line.trim().split(" ", 2);
        String rest = parts.length > 1 ? parts[1].trim() : "";
        CompletableFuture<Void> done = switch (parts[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(rest);
            case "chat" -> chat(rest);
            default -> onMain(() -> handle(line.stripLeading()));
        };
        if (!isPrimaryThread()) done.join();
    }

    public void sync(Runnable action) {
        CompletableFuture<Void> done = CompletableFuture.runAsync(action, this::execute);
        if (!isPrimaryThread()) done.join();
    }

    public List<String> drain() {
        synchronized (lines) {
            List<String> out = List.copyOf(lines.subList(cursor, lines.size()));
            cursor = lines.size();
            return out;
        }
    }

    public String await(Predicate<String> line, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        synchronized (lines) {
            while (true) {
                while (cursor < lines.size()) { String next = lines.get(cursor++); if (line.test(next)) return next; }
                long left = end - System.nanoTime();
                if (left <= 0) throw new AssertionError("No matching line printed within " + timeout);
                try { lines.wait(Math.max(1, left / 1_000_000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new AssertionError(e); }
            }
        }
    }

    public void stop() {
        if (running) run("stop");
        waitForStop();
    }

    void waitForStop() { try { main.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }

    boolean stopped() { return !running && !main.isAlive(); }

    public void addConsoleCommand(String firstWord, Consumer<String> restOfLine) { extensions.put(firstWord.toLowerCase(Locale.ROOT), restOfLine); }

    public void print(String text) {
        String clean = text.replaceAll("\u00a7.?", "");
        synchronized (lines) {
            System.out.println(clean);
            if (record) { lines.add(clean); lines.notifyAll(); }
        }
    }

    // ---- main thread ------------------------------------------------------------------------------------------------

    private void execute(Runnable action) {
        if (isPrimaryThread()) action.run(); else if (running) queue.add(action); else throw new RejectedExecutionException("The stand-in server is stopped");
    }

    private CompletableFuture<Void> onMain(Runnable action) { return CompletableFuture.runAsync(() -> safely(action), this::execute); }

    private void safely(Runnable action) {
        try { action.run(); } catch (Throwable e) { log(java.util.logging.Level.SEVERE, "Error on " + Thread.currentThread().getName(), e); }
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            synchronized (tickTimes) { tickTimes[(int) (ticks++ % tickTimes.length)] = System.nanoTime(); }
            safely(scheduler::tick);
            next += tickNanos;
            for (long now; running && (now = System.nanoTime()) < next; ) {
                try {
                    Runnable action = queue.poll(next - now, TimeUnit.NANOSECONDS);
                    if (action != null) safely(action);
                } catch (InterruptedException e) {
                    running = false;
                }
            }
            if (System.nanoTime() - next > 2_000_000_000L) next = System.nanoTime();
        }
        for (Runnable action; (action = queue.poll()) != null; ) safely(action);
        if (appender != null) {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            context.getConfiguration().getRootLogger().removeAppender(appender.getName());
            context.updateLoggers();
            appender.stop();
        }
    }

    void mainOnly(String operation) { if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous " + operation + "!"); }

    private Thread thread(String name, Runnable action) {
        Thread thread = new Thread(action, name + " - #" + threads.incrementAndGet());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // ---- console lines ----------------------------------------------------------------------------------------------

    private void handle(String line) {
        String[] parts = line.split(" ", 2);
        String word = parts[0].toLowerCase(Locale.ROOT), rest = parts.length > 1 ? parts[1].trim() : "";
        String[] a = rest.split(" +");
        FakePlayer p;
        if (rest.isEmpty() && Set.of("quit", "cmd", "perm", "op", "deop", "locale", "meta", "team", "tab", "move", "teleport", "kick", "ban", "pardon").contains(word)) {
            console.sendMessage("A player name is needed: see standin.server.Main");
            return;
        }
        switch (word) {
            case "" -> { }
            case "stop" -> {
                log(java.util.logging.Level.INFO, "Stopping the server", null);
                stopping = true;
                plugins.disableAll();
                for (FakePlayer player : List.copyOf(online.values())) { player.online = false; player.playedBefore = true; }
                online.clear();
                running = false;
            }
            case "quit" -> { if ((p = online(a[0])) != null) quit(p, p.name + " lost connection: Disconnected"); }
            case "death" -> {
                if ((p = online(a[0])) == null) return;
                p.killer = a.length > 1 ? online.get(a[1].toLowerCase(Locale.ROOT)) : null;
                PlayerDeathEvent event = new PlayerDeathEvent(p, p.name + (a.length > 1 ? " was slain by " + a[1] : " died"));
                plugins.callEvent(event);
                if (Boolean.TRUE.equals(rules.get(GameRule.SHOW_DEATH_MESSAGES))) broadcast(event.getDeathMessage());
            }
            case "advancement" -> {
                if ((p = online(a[0])) == null || a.length < 2) return;
                String title = rest.split(" ", 2)[1];
                AdvancementDisplay display = new AdvancementDisplay() {
                    @Override public String getTitle() { return title; }
                    @Override public boolean shouldAnnounceChat() { return true; }
                };
                plugins.callEvent(new PlayerAdvancementDoneEvent(p, () -> display));
                if (Boolean.TRUE.equals(rules.get(GameRule.ANNOUNCE_ADVANCEMENTS))) broadcast(p.name + " has made the advancement [" + title + "]");
            }
            case "cmd" -> {
                String[] cmd = rest.split(" ", 2);
                if ((p = online(cmd[0])) != null) command(p, cmd.length > 1 ? cmd[1].replaceFirst("^/", "") : "");
            }
            case "perm" -> {
                if (a.length < 3) { console.sendMessage("Usage: perm <name> <permission> <true|false>"); return; }
                (p = named(a[0])).perms.put(a[1].toLowerCase(Locale.ROOT), Boolean.parseBoolean(a[2]));
                refresh(p);
            }
            case "op", "deop" -> {
                (p = named(a[0])).op = word.equals("op");
                log(java.util.logging.Level.INFO, "Made " + p.name + (p.op ? " a server operator" : " no longer a server operator"), null);
                refresh(p);
            }
            case "locale" -> { if (a.length > 1) named(a[0]).locale = a[1]; }
            case "move", "teleport" -> {
                if (a.length < (word.equals("move") ? 4 : 5)) { console.sendMessage("Usage: move <name> <x> <y> <z> [yaw pitch] | teleport <name> <x> <y> <z> <cause>"); return; }
                if ((p = online(a[0])) == null) return;
                Location to = new Location(world, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                        word.equals("move") && a.length > 5 ? Float.parseFloat(a[4]) : 0F, word.equals("move") && a.length > 5 ? Float.parseFloat(a[5]) : 0F);
                PlayerMoveEvent event = word.equals("move") ? new PlayerMoveEvent(p, p.location.clone(), to)
                        : new PlayerTeleportEvent(p, p.location.clone(), to, PlayerTeleportEvent.TeleportCause.valueOf(a[4].toUpperCase(Locale.ROOT)));
                plugins.callEvent(event);
                if (!event.isCancelled() && event.getTo() != null) p.location = event.getTo().clone();
                tell(p.name, "[at] " + p.location + " yaw " + p.location.getYaw());
            }
            case "kick" -> { if ((p = online(a[0])) != null) p.kickPlayer(a.length > 1 ? rest.split(" ", 2)[1] : "Kicked by an operator."); }
            case "ban" -> {
                String reason = a.length > 1 ? rest.split(" ", 2)[1] : "Banned by an operator.";
                (p = named(a[0])).ban(reason, null, "Server");
                console.sendMessage("Banned " + p.name + ": " + reason);
                if (p.online) p.kickPlayer("You are banned from this server.\nReason: " + reason);
            }
            case "pardon" -> {
                if ((p = named(a[0])).banned == null) { console.sendMessage("Nothing changed. The player isn't banned"); return; }
                p.banned = null;
                console.sendMessage("Unbanned " + p.name);
            }
            case "meta" -> { if (a.length > 2) named(a[0]).meta.put(a[1], a[2]); else if (a.length > 1) named(a[0]).meta.remove(a[1]); }
            case "gamerule" -> {
                GameRule<?> rule = GameRule.getByName(a[0]);
                if (rule == null || a.length < 2) console.sendMessage("Usage: gamerule <announceAdvancements|showDeathMessages> <true|false>");
                else rules.put(rule, Boolean.parseBoolean(a[1]));
            }
            case "team" -> {
                if (a.length < 2 || a[1].equalsIgnoreCase("none")) teams.remove(a[0]);
                else teams.put(a[0], Team.OptionStatus.valueOf(a[1].toUpperCase(Locale.ROOT)));
            }
            case "tab" -> {
                String[] tab = parts[1].stripLeading().split(" ", 2);
                String partial = tab.length > 1 ? tab[1] : "";
                if (tab[0].equalsIgnoreCase("console")) console.sendMessage("tab: " + String.join(", ", plugins.complete(console, partial, plugins.labels(console))));
                else if ((p = online(tab[0])) != null) p.sendMessage("tab: " + String.join(", ", plugins.complete(p, partial, p.commands)));
            }
            default -> {
                Consumer<String> extension = extensions.get(word);
                if (extension != null) extension.accept(rest);
                else if (!plugins.dispatch(console, line.replaceFirst("^/", ""))) console.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        }
    }

    private CompletableFuture<Void> join(String line) {
        // "join <name> <former name>": the former name's account (UUID) joins under a new name, as after a rename.
        if (!line.matches("\\w{1,16}( \\w{1,16})?")) return onMain(() -> console.sendMessage("Usage: join <name> [former name] (1-16 letters, digits or _)"));
        String name = line.split(" ")[0];
        UUID id = uuid(line.substring(line.indexOf(' ') + 1));
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getLoopbackAddress(), id);
        return CompletableFuture.runAsync(() -> safely(() -> plugins.callEvent(login)), action -> thread("User Authenticator", action))
                .thenRunAsync(() -> safely(() -> joined(name, id, login)), this::execute);
    }

    private void joined(String name, UUID id, AsyncPlayerPreLoginEvent login) {
        FakePlayer p = known.computeIfAbsent(id, key -> new FakePlayer(this, key, name));
        p.name = name;
        if (p.online) { console.sendMessage(name + " is already online"); return; }
        String refusal = login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED ? login.getKickMessage()
                : p.banned != null ? "You are banned from this server.\nReason: " + p.banned : null;
        if (refusal != null) {
            tell(name, "disconnected: " + refusal);
            log(java.util.logging.Level.INFO, name + " lost connection: " + refusal, null);
            return;
        }
        p.online = true;
        p.lastPlayed = System.currentTimeMillis();
        online.put(name.toLowerCase(Locale.ROOT), p);
        log(java.util.logging.Level.INFO, name + "[/127.0.0.1] logged in", null);
        PlayerJoinEvent event = new PlayerJoinEvent(p, "\u00a7e" + name + " joined the game");
        plugins.callEvent(event);
        broadcast(event.getJoinMessage());
        refresh(p);
    }

    void quit(FakePlayer p, String reason) {
        log(java.util.logging.Level.INFO, reason, null);
        PlayerQuitEvent event = new PlayerQuitEvent(p, "\u00a7e" + p.name + " left the game");
        plugins.callEvent(event);
        online.remove(p.name.toLowerCase(Locale.ROOT));
        p.online = false;
        p.playedBefore = true;
        p.lastPlayed = System.currentTimeMillis();
        broadcast(event.getQuitMessage());
    }

    private CompletableFuture<Void> chat(String rest) {
        String[] a = rest.split(" ", 2);
        Player p = getPlayerExact(a[0]);
        if (p == null || a.length < 2) return onMain(() -> console.sendMessage("Usage: chat <online player> <text>"));
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, a[1], new LinkedHashSet<>(getOnlinePlayers()));
        return CompletableFuture.runAsync(() -> safely(() -> {
            plugins.callEvent(event);
            if (event.isCancelled()) return;
            String text = "<" + p.getName() + "> " + event.getMessage();
            log(java.util.logging.Level.INFO, text, null);
            for (Player recipient : event.getRecipients()) recipient.sendMessage(text);
        }), action -> thread("Async Chat Thread", action));
    }

    private void command(FakePlayer p, String line) {
        log(java.util.logging.Level.INFO, p.name + " issued server command: /" + line, null);
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + line);
        plugins.callEvent(event);
        if (event.isCancelled()) return;
        String message = event.getMessage().startsWith("/") ? event.getMessage().substring(1) : event.getMessage();
        if (!plugins.dispatch(p, message)) p.sendMessage("Unknown command. Type \"/help\" for help.");
    }

    /** Sends the command list again (after a join or a permission change), through PlayerCommandSendEvent. */
    private void refresh(FakePlayer p) {
        if (!p.online) return;
        Set<String> labels = new HashSet<>(plugins.labels(p));
        plugins.callEvent(new PlayerCommandSendEvent(p, labels));
        p.commands = new TreeSet<>(labels);
    }

    private void broadcast(String message) {
        if (message == null || message.isEmpty()) return;
        log(java.util.logging.Level.INFO, message, null);
        for (Player player : getOnlinePlayers()) player.sendMessage(message);
    }

    private FakePlayer online(String name) {
        FakePlayer p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) console.sendMessage("No player was found: " + name);
        return p;
    }

    private FakePlayer named(String name) {
        FakePlayer p = online.get(name.toLowerCase(Locale.ROOT));
        if (p == null) for (FakePlayer k : known.values()) if (name.equalsIgnoreCase(k.name)) p = k;
        return p != null ? p : known.computeIfAbsent(uuid(name), id -> new FakePlayer(this, id, name));
    }

    static UUID uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    // ---- output and logging -----------------------------------------------------------------------------------------

    void tell(String name, String message) { for (String line : String.valueOf(message).split("\n")) print("[" + name + "] " + line); }

    void log(java.util.logging.Level level, String message, Throwable thrown) { log("Minecraft", level, message, thrown); }

    private void log(String logger, java.util.logging.Level level, String message, Throwable thrown) {
        int value = level.intValue();
        if (appender != null) {
            Level mapped = value >= 1000 ? Level.ERROR : value >= 900 ? Level.WARN : value >= 800 ? Level.INFO : Level.DEBUG;
            LogManager.getLogger(logger).log(mapped, message, thrown);
        } else if (value >= 800) {
            printLog(level.getName(), logger, message, thrown);
        }
    }

    private void printLog(String level, String logger, String message, Throwable thrown) {
        String prefix = "[" + level + "] " + (logger == null || logger.isEmpty() || logger.equals("Minecraft") ? "" : "[" + logger + "] ");
        synchronized (lines) {
            for (String line : String.valueOf(message).split("\n")) print(prefix + line);
            if (thrown != null) {
                StringWriter trace = new StringWriter();
                thrown.printStackTrace(new PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) print(line);
            }
        }
    }

    private void installLogging() {
        try {
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            appender = new AbstractAppender("StandInServer", null, null, true, Property.EMPTY_ARRAY) {
                @Override public void append(LogEvent event) {
                    if ("Console".equals(event.getLoggerName())) { tell("console", event.getMessage().getFormattedMessage()); return; }
                    String level = event.getLevel().isMoreSpecificThan(Level.ERROR) ? "SEVERE" : event.getLevel() == Level.WARN ? "WARNING" : event.getLevel().name();
                    printLog(level, event.getLoggerName(), event.getMessage().getFormattedMessage(), event.getThrown());
                }
            };
            appender.start();
            LoggerConfig root = context.getConfiguration().getRootLogger();
            for (String name : List.copyOf(root.getAppenders().keySet())) root.removeAppender(name);
            root.addAppender(appender, Level.INFO, null);
            root.setLevel(Level.INFO);
            context.updateLoggers();
        } catch (LinkageError | ClassCastException e) {
            appender = null;
        }
    }

    /** A plug-in's java.util.logging logger: its records go to the log4j logger of the same name, as on a server. */
    Logger pluginLogger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log(name, record.getLevel(), formatter.formatMessage(record), record.getThrown()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    // ---- org.bukkit.Server ------------------------------------------------------------------------------------------

    Path dir() { return dir; }
    Scheduler scheduler() { return scheduler; }
    World world() { return world; }
    Scoreboard scoreboard() {
        return entry -> {
            Team.OptionStatus status = teams.get(entry);
            // Only DEATH_MESSAGE_VISIBILITY is read from the teams map; every other option gives
            // ALWAYS whatever was set. A Bukkit team returns the stored status of each option.
            // Each scoreboard() call builds new views over the shared teams map.
            return status == null ? null : (Team) option -> option == Team.Option.DEATH_MESSAGE_VISIBILITY ? status : Team.OptionStatus.ALWAYS;
        };
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { synchronized (online) { return List.copyOf(online.values()); } }
    @Override public Player getPlayer(UUID id) { FakePlayer p = known.get(id); return p != null && p.online ? p : null; }
    @Override public Player getPlayerExact(String name) { return name == null ? null : online.get(name.toLowerCase(Locale.ROOT)); }
    @Override public OfflinePlayer getOfflinePlayer(UUID id) { return known.computeIfAbsent(id, key -> new FakePlayer(this, key, null)); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() {
        return new ServicesManager() {
            // The plugin and priority arguments are ignored, and one provider is kept per service
            // class, so a later register replaces the earlier one. Bukkit keeps every registered
            // provider, and load returns the one with the highest priority. Each
            // getServicesManager() call returns a new wrapper, but all of them share the services
            // map.
            @Override public <T> void register(Class<T> service, T provider, Plugin plugin, org.bukkit.plugin.ServicePriority priority) { services.put(service, provider); }
            @Override public <T> T load(Class<T> service) { return service.cast(services.get(service)); }
        };
    }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
        mainOnly("command dispatch");
        if (plugins.dispatch(sender, commandLine)) return true;
        // The server's own ban, pardon and kick, as console lines.
        if (commandLine.matches("(?i)(ban|pardon|kick) .*")) { handle(commandLine); return true; }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main; }
    /** Paper's: true while the server stops. */
    public boolean isStopping() { return stopping; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public int getMaxPlayers() { return 20; }
    /** Only the one-minute average, measured over the last (up to 1200) ticks; 20 before two ticks. */
    @Override public double[] getTPS() {
        synchronized (tickTimes) {
            int n = (int) Math.min(ticks, tickTimes.length);
            if (n < 2) return new double[] {20};
            long last = tickTimes[(int) ((ticks - 1) % tickTimes.length)], first = tickTimes[(int) ((ticks - n) % tickTimes.length)];
            // Paper's getTPS returns three averages (1, 5 and 15 minutes). This array has one
            // element, so code that reads index 1 or 2 gets an ArrayIndexOutOfBoundsException
            // here.
            return new double[] {last == first ? 20 : (n - 1) * 1e9 / (last - first)};
        }
    }
    @SuppressWarnings("unchecked")
    @Override public <T extends BanList<?>> T getBanList(BanList.Type type) {
        BanList<Object> list = target -> { if (target instanceof FakePlayer p) p.banned = null; };
        return (T) list;
    }
}
