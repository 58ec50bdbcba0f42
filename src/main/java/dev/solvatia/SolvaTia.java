/*
 * Runs the plug-in on a Bukkit server: onEnable builds the worker pool, task helper and
 * configuration, then loads the configuration and calls start, which opens the stores and builds,
 * binds and starts every service once. Until start has run, commands have no executor of their own
 * and fall through to onCommand. Per-player caches for links, languages and sessions are filled by
 * worker reads on join, and each read is tied to a session number so that a late result for a
 * player who has since left or rejoined is dropped. Command work runs on four worker threads
 * through work and change, mainValue hands calls back to the main thread, and fail turns failures
 * into messages. onDisable stops the services, sends a shutdown notice, then stops the workers and
 * closes the stores.
 */
package dev.solvatia;

import dev.solvatia.boost.BoostBridge;
import dev.solvatia.boost.BoostStore;
import dev.solvatia.boost.BukkitBoostHost;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.chat.ChatEvents;
import dev.solvatia.chat.ShutdownNotice;
import dev.solvatia.chat.StaffChat;
import dev.solvatia.command.Definition;
import dev.solvatia.command.Router;
import dev.solvatia.command.TokenSetup;
import dev.solvatia.command.Words;
import dev.solvatia.community.CommunityCommands;
import dev.solvatia.community.Notices;
import dev.solvatia.community.Support;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.console.Audit;
import dev.solvatia.console.ConsoleBridge;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.PanelService;
import dev.solvatia.discord.ServerActivity;
import dev.solvatia.discord.SetupProblem;
import dev.solvatia.discord.StatusCard;
import dev.solvatia.giveaway.Giveaways;
import dev.solvatia.hook.PlaceholderHook;
import dev.solvatia.hook.PluginLogs;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.language.Messages;
import dev.solvatia.linking.Linking;
import dev.solvatia.moderation.AccountSync;
import dev.solvatia.moderation.CheatCheck;
import dev.solvatia.moderation.JoinGate;
import dev.solvatia.moderation.Reports;
import dev.solvatia.reward.BukkitLinkRewardHost;
import dev.solvatia.reward.LinkRewardService;
import dev.solvatia.reward.LinkRewardStore;
import dev.solvatia.roles.JdaRoleTransport;
import dev.solvatia.roles.LuckPermsGroups;
import dev.solvatia.roles.RoleCommands;
import dev.solvatia.roles.RoleEngine;
import dev.solvatia.storage.Store;
import dev.solvatia.util.Colors;
import dev.solvatia.util.PluginThreads;
import dev.solvatia.util.Tasks;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in: loads the configuration, opens the store and joins the parts. Until a configuration
 * loads, the commands answer only an admin reload.
 */
public final class SolvaTia extends JavaPlugin implements Listener {
    /**
     * One UTC clock, passed to Linking, Audit, RoleEngine, the boost bridge and reward service,
     * and used for chat message deadlines.
     */
    private final Clock clock = Clock.systemUTC();
    /**
     * Links of online players: written by the join read and by linked, removed on quit and unlink,
     * and read through cachedLink.
     */
    private final Map<UUID, Store.Link> links = new ConcurrentHashMap<>();
    /**
     * A player's stored language choice; with no entry, language() uses the server language in its
     * place.
     */
    private final Map<UUID, String> languages = new ConcurrentHashMap<>();
    /**
     * Player to the session number of the current join; quit removes the entry, so a worker result
     * from an older session can be recognised and discarded.
     */
    private final Map<UUID, Long> sessions = new ConcurrentHashMap<>();
    /**
     * Source of session numbers; it only counts up, so a rejoin never gets a number used before.
     */
    private final AtomicLong session = new AtomicLong();
    /**
     * Set at the end of start, after the players already online are cached, and cleared first in
     * onDisable; join events are ignored while it is false.
     */
    private volatile boolean ready;
    private volatile String diagnosticLanguage;
    private volatile Configuration configuration;
    private volatile Store store;
    private volatile Linking linking;
    private volatile Audit audit;
    private volatile Tasks tasks;
    private volatile AdminWarnings warnings;
    private volatile TokenSetup tokenSetup;
    private volatile PanelService panels;
    private volatile PluginLogs pluginLogs;
    private volatile CheatCheck cheatCheck;
    private volatile Notices notices;
    private volatile AccountSync accountSync;
    private volatile Bot bot;
    private volatile ServerActivity activity;
    private volatile StatusCard statusCard;
    private volatile RoleEngine roles;
    private volatile RoleCommands roleCommands;
    private volatile BoostStore boostStore;
    private volatile BoostBridge boosts;
    private volatile LinkRewardStore rewardStore;
    private volatile LinkRewardService rewards;
    private volatile CommunityCommands community;
    private volatile Giveaways giveaways;
    private volatile ChatBridge chat;
    private volatile ConsoleBridge console;
    private volatile StaffChat staffChat;
    /**
     * Fixed pool of four threads used by submit; shut down in onDisable, after which submit fails
     * its futures instead of running tasks.
     */
    private volatile ExecutorService workers;

    @Override
    public void onEnable() {
        // Found before any configuration loads, so startup failures can already be reported in a
        // chosen language.
        diagnosticLanguage = ConsoleDiagnostics.detectLanguage(getDataFolder().toPath());
        tasks = new Tasks(this);
        warnings = new AdminWarnings(this);
        // The pool, task helper and warnings exist before the first load, so a reload can still
        // run on a worker after that load fails.
        workers = Executors.newFixedThreadPool(4, PluginThreads.factory("SolvaTia worker"));
        configuration = new Configuration(getDataFolder().toPath());
        tokenSetup = new TokenSetup(this);
        // This object listens for joins, quits and plugin enable and disable; each handler checks
        // ready or checks its fields for null, because events can arrive before start has run.
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(tokenSetup, this);
        try {
            // When load or start throws, store stays null, so a later reload calls start again.
            configuration.load();
            start();
        } catch (Exception failure) {
            // The readable reason goes to the log at SEVERE; the full stack trace is logged only
            // at FINE.
            getLogger().severe(ConsoleDiagnostics.reason(this, failure));
            getLogger().log(Level.FINE, "Start failed", failure);
            warn("startup-failed");
        }
    }

    /** Opens what the loaded configuration needs; runs once, after the first successful load. */
    private synchronized void start() throws Exception {
        // start is synchronized and returns at once when the store is already open, so a second
        // call cannot build the services twice.
        if (store != null) return;
        var folder = getDataFolder().toPath();
        store = new Store(folder.resolve("data.db"));
        linking = new Linking(store, clock, new SecureRandom());
        audit = new Audit(folder.resolve("audit"), clock);
        panels = new PanelService(store);
        bot = new Bot(this);
        // Settings are passed as a method reference, so the role engine reads the current settings
        // after every reload, and failures go to error.
        roles = new RoleEngine(store, this::settings, new LuckPermsGroups(this), new JdaRoleTransport(this), clock, this::error);
        roleCommands = new RoleCommands(this, roles);
        boostStore = new BoostStore(folder.resolve("boost.db"));
        boosts = new BoostBridge(new BukkitBoostHost(this), boostStore, clock);
        // A new reward file first records the accounts linked before it, which never earn the first-link reward.
        boolean seed = !Files.exists(folder.resolve("link-rewards.db"));
        // Existence is checked before this store is opened, so the seeding decision reflects the
        // folder as it was before this start.
        rewardStore = new LinkRewardStore(folder.resolve("link-rewards.db"));
        if (seed) rewardStore.seedExisting(store);
        rewards = new LinkRewardService(new BukkitLinkRewardHost(this), rewardStore, clock);
        community = new CommunityCommands(this);
        giveaways = Giveaways.open(this);
        // Giveaways.open may return null; only an opened service gets its timer, every 20 ticks,
        // which is one second at the normal tick rate.
        if (giveaways != null) tasks.globalTimer(giveaways::tick, 20, 20);
        chat = new ChatBridge(this);
        console = new ConsoleBridge(this);
        // The console buffer takes the bot token from the settings; invalidate hands it over again
        // after each settings change.
        console.buffer().token(settings().token());
        pluginLogs = new PluginLogs(this);
        // This router also serves as an event listener, registered just below; the other command
        // names get their own routers.
        var router = new Router(this, false);
        bind("solvatia", router);
        bind("link", new Router(this, true));
        bind("dyda", new Router(this, false, true));
        getServer().getPluginManager().registerEvents(router, this);
        cheatCheck = new CheatCheck(this);
        getServer().getPluginManager().registerEvents(cheatCheck, this);
        bind("cheatcheck", cheatCheck);
        bind("report", new Reports(this));
        accountSync = new AccountSync(this);
        getServer().getPluginManager().registerEvents(accountSync, this);
        getServer().getPluginManager().registerEvents(new JoinGate(this), this);
        staffChat = new StaffChat(this);
        bind("staffchat", staffChat);
        new ChatEvents(this).register();
        // Players already online when start runs get no join event, so they are cached here; the
        // join handler still ignores events because ready is false.
        for (Player player : getServer().getOnlinePlayers()) joined(player);
        ready = true;
        chat.start();
        console.attach();
        bot.start();
        activity = new ServerActivity(this);
        statusCard = new StatusCard(this);
        activity.refresh();
        statusCard.refresh();
        roles.start();
        boosts.start();
        pluginLogs.hookAll();
        notices = new Notices(this);
        notices.start();
        // The first tick after the start runs once the server has finished loading.
        onMain(notices::serverLoaded);
        // The PlaceholderAPI hook is registered only when placeholders are enabled in the settings
        // and that plug-in is installed.
        if (settings().integrations().placeholders() && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null)
            new PlaceholderHook(this).register();
    }

    /**
     * Gives one command the same object as executor and tab completer; from then on Bukkit sends
     * that command there and no longer to this class's onCommand.
     */
    private <T extends CommandExecutor & TabCompleter> void bind(String name, T executor) {
        var command = getCommand(name);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    @Override
    public void onDisable() {
        // Cleared first, so joins arriving during shutdown no longer start cache reads.
        ready = false;
        // Each service is null-checked because start may never have run, for example after a
        // failed first load.
        if (tokenSetup != null) tokenSetup.close();
        if (warnings != null) warnings.close();
        if (cheatCheck != null) cheatCheck.close();
        if (statusCard != null) statusCard.offline();
        if (activity != null) activity.offline();
        if (roleCommands != null) roleCommands.close();
        if (roles != null) roles.close();
        if (boosts != null) boosts.close();
        if (rewards != null) rewards.close();
        if (notices != null) notices.close();
        if (chat != null) chat.close();
        if (console != null) console.close();
        // Read once here; settings is null when no configuration ever loaded, and then no Discord
        // notice is sent.
        Settings settings = settings();
        // The notice goes to Discord only when chat to Discord is on, a chat channel is set and
        // the bot is usable; it is sent before bot.close and workers.shutdownNow because its task
        // needs both, and the message carries a deadline three seconds ahead.
        if (bot != null && settings != null) ShutdownNotice.send(ShutdownNotice.stopping(getServer()),
                settings.chat().toDiscord() && !settings.chat().channel().isEmpty() && bot.usable(), () -> submit(() -> {
                    bot.sendChat(new ChatBridge.Outgoing(bot.text("server-stopping", Map.of()), null, 0, bot.generation(),
                            clock.instant().plusSeconds(3)), bot::usable);
                    return null;
                }), 3000);
        if (bot != null) bot.close();
        // shutdownNow interrupts running workers and drops queued tasks, so the stores below are
        // closed after no new work can start.
        if (workers != null) workers.shutdownNow();
        // A failure in one close skips the closes after it and is logged with a reference.
        try {
            if (boostStore != null) boostStore.close();
            if (rewardStore != null) rewardStore.close();
            if (giveaways != null) giveaways.close();
            if (store != null) store.close();
        } catch (Exception failure) {
            error(failure);
        }
    }

    /** Commands reach this only while no configuration has loaded: a reload is the way out. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The last argument must match reload through Words.matches and the sender needs
        // solvatia.admin.reload; for example "/solvatia admin reload" reloads, while "/solvatia
        // reload now" answers busy.
        if (args.length > 0 && Words.matches("reload", args[args.length - 1]) && sender.hasPermission("solvatia.admin.reload")) {
            reload(sender);
        } else {
            message(sender, "busy", Map.of());
        }
        return true;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        // MONITOR priority runs this after other plug-ins' handlers for the same join.
        if (ready) joined(event.getPlayer());
    }

    private void joined(Player player) {
        UUID uuid = player.getUniqueId();
        // Each join takes a new number: a player joining as session 7, quitting and rejoining as 8
        // makes a still-running read from session 7 find 8 and discard its result.
        long current = session.incrementAndGet();
        sessions.put(uuid, current);
        // Store reads run on a worker; a failure is only logged.
        submit(() -> {
            var link = store.byUuid(uuid);
            var language = store.language(uuid);
            // Results are cached only when the session is still the one this read started with; -1
            // means the player has left.
            if (sessions.getOrDefault(uuid, -1L) == current) {
                link.ifPresent(value -> links.put(uuid, value));
                language.ifPresent(value -> languages.put(uuid, value));
            }
            return null;
        }).exceptionally(this::error);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void quit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // The session goes first, so a read still running for this player finds -1 and writes
        // nothing back.
        sessions.remove(uuid);
        links.remove(uuid);
        languages.remove(uuid);
        tokenSetup.leave(uuid);
        // Off the main thread: Linking may be held by a worker that waits on the main thread.
        if (linking != null) submit(() -> { linking.leave(uuid); return null; });
    }

    @EventHandler
    public void pluginEnabled(PluginEnableEvent event) {
        // Each plug-in enabled after this one has its logs hooked too; this plug-in itself is
        // skipped.
        if (pluginLogs != null && event.getPlugin() != this) pluginLogs.hook(event.getPlugin());
        // LuckPerms enabled after this plug-in: role sync reads groups from it from now on.
        if (roles != null && event.getPlugin().getName().equals("LuckPerms")) roles.provider(new LuckPermsGroups(this));
    }

    @EventHandler
    public void pluginDisabled(PluginDisableEvent event) {
        // Called for every disabled plug-in, this one included.
        if (pluginLogs != null) pluginLogs.unhook(event.getPlugin());
    }

    public boolean ready() { return ready; }
    public Clock clock() { return clock; }
    public Configuration configuration() { return configuration; }
    public Store store() { return store; }
    public Linking linking() { return linking; }
    public Audit audit() { return audit; }
    public Tasks tasks() { return tasks; }
    public Bot bot() { return bot; }
    public RoleEngine roles() { return roles; }
    public BoostBridge boosts() { return boosts; }
    public PanelService panels() { return panels; }
    public AccountSync accountSync() { return accountSync; }
    /** The giveaway service; null while giveaways are disabled or their data cannot be used. */
    public Giveaways giveaways() {
        Settings settings = settings();
        return settings != null && settings.giveaways().enabled() ? giveaways : null;
    }
    public ChatBridge chat() { return chat; }
    public ConsoleBridge console() { return console; }
    public StaffChat staffChat() { return staffChat; }
    public String diagnosticLanguage() { return diagnosticLanguage; }

    /**
     * Null until a configuration has loaded; message, language and giveaways check for that.
     */
    public Settings settings() {
        var active = configuration == null ? null : configuration.active();
        return active == null ? null : active.settings();
    }

    /**
     * Null under the same condition as settings.
     */
    public Messages messages() {
        var active = configuration == null ? null : configuration.active();
        return active == null ? null : active.messages();
    }

    /** The session of an online player, counted up on every join; -1 when the player is offline. */
    public long session(UUID player) { return sessions.getOrDefault(player, -1L); }

    /**
     * Only online players are cached, so an empty result for an offline player does not mean the
     * account is unlinked.
     */
    public Optional<Store.Link> cachedLink(UUID player) { return Optional.ofNullable(links.get(player)); }

    /**
     * Caches a new link for its player, if online, and tells the player; syncs the nickname first,
     * role sync, boost and first-link rewards look at the account, and the welcome goes where
     * link-welcome says. Called off the main thread.
     */
    public void linked(Store.Link link) {
        accountSync.linked(link);
        roles.enqueue(link.uuid());
        boosts.signal(link.discord());
        rewards.afterLinked(link);
        Settings settings = settings();
        // The Discord display name falls back to the numeric id when blank; the same fallback is
        // used in the linked message and the status command.
        Map<String, String> names = Map.of("player", link.name(), "discord", link.discordName().isBlank() ? link.discord() : link.discordName());
        // The Minecraft welcome goes to every online player, sent on the main thread.
        if (settings.linkRewards().welcomeMinecraft()) onMain(() -> {
            for (Player player : getServer().getOnlinePlayers()) message(player, "link-welcome", names);
        });
        // The Discord welcome needs a chat channel id; it is sent on a worker with no mentions
        // allowed, so names in the text ping nobody, and failures are logged.
        if (settings.linkRewards().welcomeDiscord() && !settings.chat().channel().isEmpty()) submit(() -> {
            bot.await(bot.channel(settings.chat().channel()).sendMessage(bot.text("link-welcome", names)).setAllowedMentions(List.of()));
            return null;
        }).exceptionally(this::error);
        // The cache is written only when the player is online when this runs on the main thread;
        // an offline player's link is fetched again on the next join.
        onMain(() -> {
            Player player = getServer().getPlayer(link.uuid());
            if (player == null) return;
            links.put(link.uuid(), link);
            message(player, "linked", Map.of("discord", link.discordName().isBlank() ? link.discord() : link.discordName()));
        });
    }

    /** Carries out a confirmed unlink, audited, and drops the player's cached link. */
    public void unlink(String token, String actor, Predicate<String> stillAllowed) throws Exception {
        // One-element arrays carry the target's uuid and Discord id out of the callback, since a
        // lambda cannot assign a local variable.
        UUID[] target = new UUID[1];
        String[] discord = new String[1];
        linking.remove(token, actor, stillAllowed, c -> {
            target[0] = c.target().uuid();
            discord[0] = c.target().discord();
            try {
                // The audit line is written inside the callback; an IOException is wrapped because
                // the callback cannot throw a checked exception.
                audit.write(actor, "unlink", c.target().uuid().toString(), c.reason());
            } catch (java.io.IOException failure) {
                throw new UncheckedIOException(failure);
            }
        });
        links.remove(target[0]);
        // The member's roles and boost reward are looked at again (an unlinked uuid has no member).
        roles.enqueueMember(discord[0]);
        boosts.signal(discord[0]);
    }

    /** Runs the task on a worker; the future fails with the task's own exception. */
    public <T> CompletableFuture<T> submit(Callable<T> task) {
        // The future is completed by hand, so the task's own exception, checked or not, is what
        // the future fails with.
        var future = new CompletableFuture<T>();
        try {
            workers.execute(() -> {
                try {
                    future.complete(task.call());
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                }
            });
        } catch (RejectedExecutionException | NullPointerException stopped) {
            future.completeExceptionally(stopped);
        }
        return future;
    }

    /** Runs the task on the main thread and waits up to 10 seconds for its value. */
    public <T> T mainValue(Callable<T> task) throws Exception {
        // On the main thread the task runs directly; queuing it and waiting would block the thread
        // that has to run it.
        if (getServer().isPrimaryThread()) return task.call();
        var future = new CompletableFuture<T>();
        // onMain does nothing once the plug-in is disabled; then the wait below ends with a
        // TimeoutException after 10 seconds.
        onMain(() -> {
            try {
                future.complete(task.call());
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
        });
        try {
            return future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            // A task's Exception is rethrown as it is; an Error stays wrapped in the
            // ExecutionException.
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    public void onMain(Runnable action) {
        // Scheduling is skipped once the plug-in is disabled, so the action is dropped.
        if (isEnabled()) tasks.global(action);
    }

    /** Logs the failure under a short reference, which is returned for the user. */
    public String error(Throwable failure) {
        // The low 24 bits of nanoTime in base 36, at most five characters: the largest, 0xffffff =
        // 16777215, is written "9zldr".
        String reference = Long.toString(System.nanoTime() & 0xffffffL, 36);
        getLogger().log(Level.SEVERE, "Error " + reference + ": " + failure, failure);
        return reference;
    }

    public void warn(String key) { warnings.warn(key); }

    public void message(CommandSender to, String key, Map<String, String> values) {
        Messages messages = messages();
        Settings settings = settings();
        // Before any configuration has loaded, the text comes from ConsoleDiagnostics instead of
        // the message files.
        if (messages == null || settings == null) {
            tell(to, ConsoleDiagnostics.text(this, key, values));
            return;
        }
        // A configured prefix is coloured and followed by one space; an empty prefix adds nothing.
        String prefix = settings.prefix().isEmpty() ? "" : Colors.color(settings.prefix()) + " ";
        tell(to, prefix + messages.render(false, language(to), key, values));
    }

    /**
     * The console is answered on the main thread: the Discord console relays no line logged on the
     * plug-in's own threads.
     */
    private void tell(CommandSender to, String text) {
        // A disabled plug-in cannot schedule work, so the message is then sent directly.
        if (to instanceof ConsoleCommandSender && !getServer().isPrimaryThread() && isEnabled()) tasks.global(() -> to.sendMessage(text));
        else to.sendMessage(text);
    }

    /** A player's own choice, else the server's language, else the client's, else the bot's. */
    public String language(CommandSender sender) {
        Settings settings = settings();
        if (settings == null) return ConsoleDiagnostics.language(this);
        if (!(sender instanceof Player player)) return Messages.language(settings.language(), "auto", settings.botLanguage());
        // A client locale such as "de_de" gives "de"; a missing or shorter locale gives "auto".
        String locale = player.getLocale() == null ? "" : player.getLocale().toLowerCase(Locale.ROOT);
        return Messages.language(languages.getOrDefault(player.getUniqueId(), settings.language()),
                locale.length() >= 2 ? locale.substring(0, 2) : "auto", settings.botLanguage());
    }

    public String actor(CommandSender sender) {
        // Every non-player sender, not only the console, gets the actor "console"; this string is
        // what Linking and the audit receive.
        return sender instanceof Player player ? "mc:" + player.getUniqueId() : "console";
    }

    public void helpHeader(CommandSender sender) { message(sender, "help-header", Map.of()); }

    /**
     * The actor is read on the calling thread; the cancel and its reply run on a worker.
     */
    public void cancel(CommandSender sender) {
        String actor = actor(sender);
        submit(() -> {
            linking.cancel(actor);
            message(sender, "cancelled", Map.of());
            return null;
        });
    }

    /**
     * confirm carries out an unlink prepared earlier; the permission check runs again as the
     * unlink is carried out, and on the main thread through allowed.
     */
    public void confirm(CommandSender sender, String token) {
        String actor = actor(sender);
        work(sender, () -> {
            unlink(token, actor, permission -> allowed(sender, permission));
            message(sender, "unlinked", Map.of());
        });
    }

    /**
     * A timeout or any other failure of the permission check counts as not allowed.
     */
    private boolean allowed(CommandSender sender, String permission) {
        try {
            return mainValue(() -> sender.hasPermission(permission));
        } catch (Exception failure) {
            return false;
        }
    }

    public void execute(CommandSender sender, Definition definition, String[] args) {
        Player player = sender instanceof Player p ? p : null;
        String actor = actor(sender);
        // Settings are read before the work is queued, so the worker uses the settings that were
        // active when the command was given.
        Settings before = settings();
        // Role commands and community commands are handed off before the switch.
        if (definition.key().startsWith("roles-")) {
            roleCommands.execute(sender, definition, args);
            return;
        }
        if (community.handles(definition.key())) {
            community.execute(sender, definition, args);
            return;
        }
        switch (definition.key()) {
            case "invite-show" -> work(sender, () -> {
                // Without a configured invite the bot's own invitation is used; when both are
                // empty the invite-missing message is shown.
                String invite = before.invite().isEmpty() ? bot.invitation() : before.invite();
                message(sender, invite.isEmpty() ? "invite-missing" : "invite", Map.of("invite_url", invite));
            });
            case "link" -> {
                UUID uuid = player.getUniqueId();
                String name = player.getName();
                // The session is read here on the calling thread and passed to Linking.issue
                // together with the current settings and whether the bot is usable.
                long current = session(uuid);
                work(sender, () -> {
                    var issued = linking.issue(uuid, name, current, before, bot.usable());
                    message(sender, "link-code", Map.of("code", issued.code(), "seconds", Integer.toString(issued.seconds())));
                });
            }
            case "status" -> {
                UUID uuid = player.getUniqueId();
                work(sender, () -> {
                    var link = store.byUuid(uuid);
                    if (link.isEmpty()) {
                        message(sender, "status-not-linked", Map.of());
                        return;
                    }
                    // The link date is shown as year-month-day in UTC.
                    message(sender, "status-linked", Map.of("discord", link.get().discordName().isBlank() ? link.get().discord()
                            : link.get().discordName(), "date", DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC)
                            .format(link.get().linkedAt())));
                });
            }
            case "unlink" -> {
                UUID uuid = player.getUniqueId();
                work(sender, () -> {
                    // A Linking.Rejected thrown in the work is answered by fail with the
                    // rejection's message key, here not-linked.
                    var link = store.byUuid(uuid).orElseThrow(() -> new Linking.Rejected("not-linked"));
                    // Only a token is issued here, with permission solvatia.unlink and reason
                    // "self"; the unlink itself happens when the token comes back through confirm.
                    String token = linking.confirm(actor, link, "solvatia.unlink", "self", before.confirmationTimeout());
                    message(sender, "unlink-confirm", Map.of("token", token, "seconds", Integer.toString(before.confirmationTimeout())));
                });
            }
            case "admin-unlink" -> {
                UUID uuid;
                try {
                    // An argument that is not a UUID is answered with the usage message.
                    uuid = UUID.fromString(args[0]);
                } catch (IllegalArgumentException invalid) {
                    message(sender, "usage", Map.of());
                    return;
                }
                // Every argument after the uuid is joined into the reason; "<uuid> broke the
                // rules" gives "broke the rules", a uuid alone an empty reason.
                String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                work(sender, () -> {
                    var link = store.byUuid(uuid).orElseThrow(() -> new Linking.Rejected("player-not-found"));
                    String token = linking.confirm(actor, link, "solvatia.admin.unlink", reason, before.confirmationTimeout());
                    message(sender, "admin-unlink-confirm", Map.of("player", link.name(), "token", token,
                            "seconds", Integer.toString(before.confirmationTimeout())));
                });
            }
            case "language" -> {
                String code = args[0].toLowerCase(Locale.ROOT);
                if (!Messages.CHOICES.contains(code)) {
                    message(sender, "usage", Map.of());
                    return;
                }
                UUID uuid = player.getUniqueId();
                work(sender, () -> {
                    store.language(uuid, code);
                    // Choosing auto drops the cache entry, so language() uses the server language
                    // again.
                    if (code.equals("auto")) languages.remove(uuid);
                    else languages.put(uuid, code);
                    message(sender, "language-set", Map.of("language", code));
                });
            }
            case "invite" -> {
                try {
                    // The invite is checked before anything is written; an invalid one is never
                    // saved.
                    Settings.validateInvite(args[0]);
                } catch (IllegalArgumentException invalid) {
                    message(sender, "invite-invalid", Map.of());
                    return;
                }
                change(sender, "config.yml", "discord.invite-url", args[0], null, "invite-saved", Map.of("invite_url", args[0]));
            }
            case "global-language" -> changeLanguage(sender, "config.yml", "lang", args[0], "global-language-set");
            case "bot-language" -> changeLanguage(sender, "bot.yml", "bot.language", args[0], "saved");
            case "prefix" -> {
                String prefix = String.join(" ", args);
                change(sender, "config.yml", "prefix", prefix, null, "prefix-set", Map.of("prefix", prefix));
            }
            case "reload" -> reload(sender);
            case "admin-status" -> {
                // Runs on the calling thread and sends each report line directly.
                for (String line : Support.report(this).split("\n")) sender.sendMessage(line);
            }
            case "doctor" -> work(sender, () -> {
                // Missing keys are collected first, the report is saved to a file, then printed
                // line by line and the file shown relative to the data folder.
                var missing = Support.validate(configuration);
                var file = Support.save(this);
                for (String line : Support.report(this).split("\n")) tell(sender, line);
                message(sender, "doctor-saved", Map.of("file", getDataFolder().toPath().relativize(file).toString()));
                if (!missing.isEmpty()) message(sender, "doctor-missing", Map.of("keys", String.join(", ", missing)));
            });
            case "bot-guild" -> {
                // Settings.snowflake checks the id before any write.
                if (!Settings.snowflake(args[0])) {
                    message(sender, "usage", Map.of());
                    return;
                }
                // The validator asks the bot to check the new guild against the settings before
                // the change.
                change(sender, "bot.yml", "guild-id", args[0], next -> bot.validateChanges(before, next), "saved", Map.of());
            }
            case "bot-enable", "bot-disable" -> change(sender, "bot.yml", "enabled", definition.key().equals("bot-enable"), null,
                    definition.key().equals("bot-enable") ? "bot-enabled" : "bot-disabled", Map.of());
            case "bot-restart" -> work(sender, () -> {
                bot.restart();
                message(sender, "bot-restarted", Map.of());
            });
            case "panel-channel", "console-channel", "chat-channel" -> {
                String id = args[0];
                if (!Settings.snowflake(id)) {
                    message(sender, "usage", Map.of());
                    return;
                }
                boolean console = definition.key().equals("console-channel");
                // The key names the setting: "panel-channel" gives "panel.channel-id",
                // "chat-channel" gives "chat.channel-id".
                String path = definition.key().replace("-channel", ".channel-id");
                change(sender, "bot.yml", path, id, next -> {
                    // The channel is checked only while the bot is usable; otherwise the id is
                    // saved unchecked.
                    if (bot.usable()) bot.validateChannel(id, console);
                }, "channel-set", Map.of("channel", id));
            }
            case "panel-send", "panel-refresh" -> work(sender, () -> {
                // A bot that is not usable yields the bot-unavailable message through fail; the
                // panel uses the guild and channel from the settings read before.
                if (!bot.usable()) throw new Linking.Rejected("bot-unavailable");
                panels.refresh(before.guild(), before.panelChannel(), bot);
                message(sender, definition.key().equals("panel-send") ? "panel-sent" : "panel-refreshed", Map.of());
            });
            case "panel-enable", "panel-disable" -> {
                boolean enable = definition.key().equals("panel-enable");
                change(sender, "bot.yml", "panel.enabled", enable, null, enable ? "panel-enabled" : "panel-disabled", Map.of());
            }
            case "console-enable", "console-disable" -> change(sender, "bot.yml", "console.enabled",
                    definition.key().equals("console-enable"), null, "saved", Map.of());
            case "commands-enable", "commands-disable" -> change(sender, "bot.yml", "console.commands.enabled",
                    definition.key().equals("commands-enable"), null, "saved", Map.of());
            default -> message(sender, "usage", Map.of());
        }
    }

    private void changeLanguage(CommandSender sender, String file, String path, String value, String key) {
        // The code is lowercased first, so "DE" is checked and saved as "de".
        String code = value.toLowerCase(Locale.ROOT);
        if (!Messages.CHOICES.contains(code)) {
            message(sender, "usage", Map.of());
            return;
        }
        change(sender, file, path, code, null, key, Map.of("language", code));
    }

    /**
     * Writes one setting off the main thread, then applies it: the bot restarts when the change needs
     * it, and starts, stops or moves its panel when those settings change.
     */
    private void change(CommandSender sender, String file, String path, Object value, Configuration.Validator validator,
            String key, Map<String, String> values) {
        work(sender, () -> {
            // The settings before the change are read on the worker, just before the write, and
            // compared with the new settings in apply.
            Settings before = settings();
            configuration.change(file, path, value, validator);
            apply(before, settings());
            // Only chat and console settings drop the captured work: "chat.channel-id" does,
            // "panel.enabled" does not.
            if (path.startsWith("chat.") || path.startsWith("console.")) invalidate();
            message(sender, key, values);
        });
    }

    private void apply(Settings before, Settings after) throws Exception {
        // A restart happens when the bot is switched on or off, or when it stays on and
        // needsRestart reports the change needs one; the panel checks are then skipped.
        if (before.botEnabled() != after.botEnabled() || after.botEnabled() && before.needsRestart(after)) {
            bot.restart();
            return;
        }
        // Panel changes need a usable bot; otherwise they are left for later.
        if (!bot.usable()) return;
        // Turning the panel off disables it; turning it on, or moving it to another channel, sends
        // it again, but only when a channel is set.
        if (before.panelEnabled() && !after.panelEnabled()) panels.disable(bot);
        else if (after.panelEnabled() && !after.panelChannel().isEmpty()
                && (!before.panelEnabled() || !before.panelChannel().equals(after.panelChannel())))
            panels.refresh(after.guild(), after.panelChannel(), bot);
    }

    private void reload(CommandSender sender) {
        work(sender, () -> {
            Settings before = settings();
            try {
                // A failed load is answered with its reason and nothing else in this reload runs.
                configuration.load();
            } catch (Exception failure) {
                message(sender, "reload-failed", Map.of("reason", ConsoleDiagnostics.reason(this, failure)));
                return;
            }
            // A null store means start has never succeeded, so this reload starts the plug-in;
            // start runs on the main thread, and mainValue waits up to ten seconds for it.
            if (store == null) {
                mainValue(() -> {
                    start();
                    return null;
                });
            } else {
                // With the plug-in already running, each service takes up the new settings; apply
                // compares them with the settings read before the load.
                linking.invalidate();
                notices.refresh();
                invalidate();
                apply(before, settings());
                activity.refresh();
                statusCard.refresh();
                roles.refresh();
                boosts.refresh();
            }
            message(sender, "reload-done", Map.of());
        });
    }

    /** Drops the chat and console work captured under the settings before a change. */
    private void invalidate() {
        // Both bridges drop their captured work before the console buffer gets the token from the
        // new settings.
        chat.invalidate();
        console.invalidate();
        console.buffer().token(settings().token());
    }

    /** Runs a command's work on a worker and answers a failure in the sender's language. */
    private void work(CommandSender sender, Work task) {
        // A failure is answered to the sender by fail; a success sends its own message inside the
        // task.
        submit(() -> {
            task.run();
            return null;
        }).exceptionally(failure -> {
            fail(sender, failure);
            return null;
        });
    }

    /**
     * Unlike Runnable, the work may throw checked exceptions, which submit passes on to fail.
     */
    private interface Work {
        void run() throws Exception;
    }

    private void fail(CommandSender sender, Throwable failure) {
        // The cause chain is walked from the outside in, and the first failure of a known kind
        // gives the message.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof Linking.Rejected rejected) {
                message(sender, rejected.key, rejected.values);
                return;
            }
            if (cause instanceof SetupProblem problem) {
                message(sender, problem.key(), Map.of());
                return;
            }
            // Only an IllegalArgumentException whose message starts with "Invalid " is shown as a
            // readable reason, without a log entry.
            if (cause instanceof IllegalArgumentException && cause.getMessage() != null && cause.getMessage().startsWith("Invalid ")) {
                message(sender, "failed", Map.of("event", ConsoleDiagnostics.reason(this, cause)));
                return;
            }
        }
        // Anything else is logged, and the user sees only the short reference from error.
        message(sender, "failed", Map.of("event", error(failure)));
    }
}
