/*
 * Runs one JDA client per start and numbers each start from a shared counter. Events carrying an
 * older number are dropped. The generation also advances on close and on session recreate, so work
 * that captured an earlier one fails alive(). A GuildReadyEvent for the configured guild sets
 * ready, then the ReadyEvent handler waits for the CONNECTED status on a worker before it saves an
 * invite, marks the state connected, refreshes the panel and registers commands. Buttons, modals,
 * slash and prefix commands run their work through plugin.submit and reply with a card. Blocking
 * REST calls go through await.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.chat.ChatBridge;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;
import dev.solvatia.console.ConsolePolicy;
import dev.solvatia.giveaway.Giveaways;
import dev.solvatia.linking.Linking;
import dev.solvatia.storage.Store;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.components.container.Container;
import net.dv8tion.jda.api.components.label.Label;
import net.dv8tion.jda.api.components.textinput.TextInput;
import net.dv8tion.jda.api.components.textinput.TextInputStyle;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.Webhook;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.events.guild.GuildBanEvent;
import net.dv8tion.jda.api.events.guild.GuildReadyEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRemoveEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.events.guild.member.update.GuildMemberUpdateBoostTimeEvent;
import net.dv8tion.jda.api.events.guild.GuildUnbanEvent;
import net.dv8tion.jda.api.events.interaction.ModalInteractionEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.events.session.SessionRecreateEvent;
import net.dv8tion.jda.api.events.session.ShutdownEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.exceptions.InsufficientPermissionException;
import net.dv8tion.jda.api.exceptions.InvalidTokenException;
import net.dv8tion.jda.api.hooks.EventListener;
import net.dv8tion.jda.api.interactions.callbacks.IReplyCallback;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.modals.ModalMapping;
import net.dv8tion.jda.api.modals.Modal;
import net.dv8tion.jda.api.requests.CloseCode;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestAction;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ChunkingFilter;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;

/**
 * The Discord side of the plug-in: one JDA client per start, numbered by generation. It routes the
 * panel buttons, the link modal, the unlink confirmations and the slash and dy! commands, relays
 * chat messages to the chat bridge, and is the panel's transport.
 */
public final class Bot implements PanelService.Transport {
    /**
     * The custom id of the link modal; modal() ignores submissions carrying any other modal id.
     */
    private static final String LINK_MODAL = "dd:modal:link";
    /**
     * The text input id inside the link modal, read back by modal() to get the code.
     */
    private static final String CODE_FIELD = "code";
    /**
     * The colour of refusal and failure cards.
     */
    private static final int RED = 0xED4245;
    /** The information commands (slash and prefix forms), as the help card lists them. */
    private static final List<String> INFO = List.of("server", "players", "ip", "links", "help");

    private final SolvaTia plugin;
    private final StaffNotices staff;
    private final DiscordAccess access = new DiscordAccess();
    /**
     * The source of every session number and generation. start, close and session recreate each
     * take the next value, so no two ever share a number.
     */
    private final AtomicLong counter = new AtomicLong();
    /**
     * Webhooks cached by channel id. An entry is removed when sending through it fails, and the
     * whole cache is cleared on close.
     */
    private final Map<String, Webhook> webhooks = new ConcurrentHashMap<>();
    /**
     * Serializes createInvite, so concurrent callers cannot each create an invite before one of
     * them stores it.
     */
    private final Object inviteLock = new Object();
    private volatile JDA jda;
    /**
     * The settings this client was started with. guild(), activeLanguage() and the ready and ban
     * checks use them even after plugin.settings() has changed.
     */
    private volatile Settings applied;
    /** The start whose JDA events are handled; events of older clients are dropped. */
    private volatile long instance = -1;
    /**
     * Equal to instance at start. Unlike instance, it also advances on a session recreate and on
     * close, which makes alive() reject work begun under an earlier connection.
     */
    private volatile long generation;
    /**
     * Set only by a GuildReadyEvent for the applied guild. It is reset by start, close and failed.
     */
    private volatile boolean ready;
    /**
     * The lifecycle word. "connected" is written only after connected() has done its invite step.
     */
    private volatile String state = "disabled";
    /**
     * The invite this bot created during the current start. It stays "" until one is made, and
     * start clears it.
     */
    private volatile String invite = "";

    public Bot(SolvaTia plugin) {
        this.plugin = plugin;
        this.staff = new StaffNotices(plugin, this);
    }

    // ---- lifecycle -------------------------------------------------------------------------

    /** Logs in on a worker when the bot is enabled and has a token; otherwise stays idle. */
    public synchronized void start() {
        Settings settings = plugin.settings();
        // Every start takes a fresh number, so events and a late login result from any earlier
        // client no longer match instance.
        long session = counter.incrementAndGet();
        instance = session;
        generation = session;
        applied = settings;
        ready = false;
        invite = "";
        // With no settings, the bot disabled or a blank token, no client is built. The new number
        // still invalidates every earlier session.
        if (settings == null || !settings.botEnabled() || settings.token().isBlank()) {
            state = "disabled";
            return;
        }
        state = "connecting";
        // Login runs off the calling thread. failed() ignores the report if another start or close
        // has since replaced this session.
        plugin.submit(() -> login(settings, session)).exceptionally(failure -> {
            failed(session, "Discord login failed: " + failure, "setup-connection-failed");
            return null;
        });
    }

    private Void login(Settings settings, long session) throws Exception {
        // Only the intents the settings ask for are requested. Discord refusing a privileged one
        // arrives as a ShutdownEvent, which stopped() turns into intents-denied.
        Set<GatewayIntent> intents = EnumSet.noneOf(GatewayIntent.class);
        if (settings.contentIntentRequested()) intents.addAll(List.of(GatewayIntent.GUILD_MESSAGES, GatewayIntent.MESSAGE_CONTENT));
        if (settings.memberIntentRequested()) intents.add(GatewayIntent.GUILD_MEMBERS);
        if (settings.moderation().banFromDiscord()) intents.add(GatewayIntent.GUILD_MODERATION);
        // The JVM shutdown hook is off, so close() alone shuts the client down. The listener
        // carries this session number so event() can drop events of a superseded client.
        JDABuilder builder = JDABuilder.createLight(settings.token(), intents)
                .setEnableShutdownHook(false)
                .addEventListeners((EventListener) event -> event(session, event));
        // Boost and role changes are told apart only for cached members.
        if (settings.memberIntentRequested()) builder.setMemberCachePolicy(MemberCachePolicy.ALL).setChunkingFilter(ChunkingFilter.ALL);
        if (DiscordAccess.standIn()) {
            // A loopback stand-in: REST goes to the configured address, which names its gateway.
            String gateway = DiscordAccess.gateway();
            builder.setRestConfig(new RestConfig().setBaseUrl(DiscordAccess.api()))
                    .setSessionController(new SessionControllerAdapter() {
                        @Override public String getGateway() { return gateway; }
                    });
        }
        try {
            // build() returns before the gateway connection completes; readiness arrives later
            // through GuildReadyEvent and ReadyEvent.
            JDA client = builder.build();
            synchronized (this) {
                // Checked under the same monitor start and close hold. If either ran while this
                // client was being built, the client belongs to a dead session and is shut down at
                // once instead of replacing the current one.
                if (instance != session) client.shutdownNow();
                else jda = client;
            }
        } catch (InvalidTokenException refused) {
            // A refused token gets its own message; the session check and warning are the same as
            // for any other failure.
            failed(session, "Discord login failed: the bot token was refused (401)", "setup-connection-failed");
        } catch (RuntimeException failure) {
            failed(session, "Discord login failed: " + failure.getMessage(), "setup-connection-failed");
        }
        return null;
    }

    /**
     * A failure from a superseded session is ignored, so an old client cannot overwrite the
     * current state.
     */
    private void failed(long session, String reason, String key) {
        if (instance != session) return;
        // Only the "setup-intents-denied" key maps to the "intents-denied" state; every other key,
        // such as setup-connection-failed, gives "failed".
        state = key.equals("setup-intents-denied") ? "intents-denied" : "failed";
        ready = false;
        plugin.getLogger().warning(reason);
        plugin.warn(key);
    }

    /** Shuts the client down; alive() is false for every earlier generation afterwards. */
    public synchronized void close() {
        JDA client = jda;
        jda = null;
        // -1 matches no session, so all later events of the closed client are dropped.
        instance = -1;
        // A fresh generation makes alive() false for every session value handed out earlier.
        generation = counter.incrementAndGet();
        ready = false;
        // A bot that was never enabled keeps reporting "disabled" rather than "stopped".
        if (!state.equals("disabled")) state = "stopped";
        // Cached webhooks are dropped, so the next client looks them up again.
        webhooks.clear();
        if (client == null) return;
        client.shutdown();
        try {
            // The graceful shutdown gets 3 seconds before the client is forced down.
            if (!client.awaitShutdown(Duration.ofSeconds(3))) client.shutdownNow();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored and the client is still forced down before returning.
            Thread.currentThread().interrupt();
            client.shutdownNow();
        }
    }

    /** Close and start again with the settings in force now; a new generation. */
    public synchronized void restart() throws Exception {
        // Both steps run under this monitor, so no other start or close can slip between them.
        // start() reads the settings in force at that moment.
        close();
        start();
    }

    // ---- state -----------------------------------------------------------------------------

    public boolean usable() {
        JDA client = jda;
        // All four conditions must hold: the guild-ready flag, the "connected" state written after
        // the invite step, a client, and JDA's own CONNECTED status. The status alone drops during
        // a reconnect.
        return ready && state.equals("connected") && client != null && client.getStatus() == JDA.Status.CONNECTED;
    }

    public long generation() { return generation; }

    /**
     * For example, the modal captures generation 7. A session recreate then moves generation to 8,
     * so alive(7) is false even though the bot is usable again.
     */
    public boolean alive(long session) { return session == generation && usable(); }

    public Settings applied() { return applied; }

    public boolean content() {
        JDA client = jda;
        // Reads the intents of the built client, not the requested ones in the settings.
        return client != null && client.getGatewayIntents().contains(GatewayIntent.MESSAGE_CONTENT);
    }

    public boolean roleMemberEvents() {
        JDA client = jda;
        return usable() && client.getGatewayIntents().contains(GatewayIntent.GUILD_MEMBERS);
    }

    public String activeLanguage() {
        // Before the first start there are no applied settings, so the live settings are used.
        // Without either, the language is "en".
        Settings settings = applied != null ? applied : plugin.settings();
        return settings == null ? "en" : settings.botLanguage();
    }

    public String text(String key, Map<String, String> values) {
        return plugin.messages().render(true, activeLanguage(), key, values);
    }

    /** A plain word: connected, connecting, reconnecting, disabled, failed, intents-denied, guild-missing or stopped. */
    public Object state() {
        if (usable()) return "connected";
        // "reconnecting" covers the case where everything local says connected but JDA's status is
        // not CONNECTED. Otherwise the stored state word is returned.
        return ready && jda != null && state.equals("connected") ? "reconnecting" : state;
    }

    public JDA client() { return jda; }

    public Guild guild() {
        JDA client = jda;
        Settings settings = applied;
        // Null when no client or applied settings exist, or when the configured guild id is not a
        // snowflake, such as an empty id.
        return client == null || settings == null || !Settings.snowflake(settings.guild()) ? null
                : client.getGuildById(settings.guild());
    }

    public StaffNotices staff() { return staff; }

    // ---- channels and requests -------------------------------------------------------------

    /** A text channel of the applied guild; throws instead of returning null. */
    public TextChannel channel(String channelId) throws Exception {
        Guild guild = guild();
        // An unknown guild or an unusable bot is BOT_UNAVAILABLE. It is checked before the
        // channel, so channel errors imply a working bot.
        if (guild == null || !usable()) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        // A channel id that is not a snowflake is treated like an unknown channel, so both give
        // CHANNEL_MISSING.
        TextChannel channel = Settings.snowflake(channelId) ? guild.getTextChannelById(channelId) : null;
        if (channel == null) throw new SetupProblem(SetupProblem.Code.CHANNEL_MISSING);
        return channel;
    }

    /** Waits for the action; an ErrorResponseException (or any other failure) is rethrown as it is. */
    public <T> T await(RestAction<T> action) throws Exception {
        // Blocks the calling thread for up to 30 seconds on the submitted request.
        Future<T> pending = action.submit();
        try {
            return pending.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            // The cause is unwrapped through one CompletionException layer. Callers can then catch
            // ErrorResponseException directly, as exists(), disable() and the boost host do.
            Throwable cause = failed.getCause() instanceof CompletionException wrapped && wrapped.getCause() != null
                    ? wrapped.getCause() : failed.getCause();
            if (cause instanceof Exception exception) throw exception;
            // A cause that is not an Exception, such as an Error, is reported wrapped in the
            // ExecutionException.
            throw failed;
        } catch (TimeoutException slow) {
            // A timed-out request is cancelled so it does not complete after the caller has given
            // up.
            pending.cancel(true);
            throw slow;
        }
    }

    /**
     * Throws a SetupProblem (after warning the admins) when the bot cannot use the channel. The
     * console channel must also be private, checked on Discord's current data.
     */
    public void validateChannel(String channelId, boolean console) throws Exception {
        try {
            TextChannel channel = channel(channelId);
            Member self = channel.getGuild().getSelfMember();
            // Visibility is checked first and reported separately from the send, history and embed
            // permissions the channel needs.
            if (!self.hasPermission(channel, Permission.VIEW_CHANNEL)) throw new SetupProblem(SetupProblem.Code.CHANNEL_INVISIBLE);
            if (!self.hasPermission(channel, Permission.MESSAGE_SEND, Permission.MESSAGE_HISTORY, Permission.MESSAGE_EMBED_LINKS)) {
                throw new SetupProblem(SetupProblem.Code.CHANNEL_PERMISSIONS);
            }
            if (console) {
                Set<String> botRoles = self.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
                // The privacy check is handed the bot's own id and role ids alongside the live
                // settings.
                if (!access.channel(applied, channelId).privateTo(plugin.settings(), self.getId(), botRoles)) {
                    throw new SetupProblem(SetupProblem.Code.CONSOLE_PRIVATE);
                }
            }
        } catch (SetupProblem problem) {
            // Only SetupProblems warn the admins. Discord errors and timeouts propagate without a
            // warning.
            plugin.warn(problem.key());
            throw problem;
        }
    }

    /** "" when the member may not use the console; else a short label for the audit log. */
    public String consoleAuthority(Member member, Settings settings) throws Exception {
        // channel() throws when the console channel is unusable, so no label is returned in that
        // case.
        TextChannel console = channel(settings.consoleChannel());
        boolean administrator = member.hasPermission(Permission.ADMINISTRATOR);
        Set<String> roles = member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet());
        // The member must be able to see the console channel and also pass ConsolePolicy; failing
        // either gives "".
        if (!member.hasPermission(console, Permission.VIEW_CHANNEL) || !ConsolePolicy.authorized(administrator, roles, settings)) {
            return "";
        }
        // "administrator" requires both the ADMINISTRATOR permission and the administrator option
        // in the settings. Any other authorized member is labelled "role".
        return administrator && settings.administrator() ? "administrator" : "role";
    }

    public void staffChat(String channelId, String body) throws Exception {
        // Allowed mentions are emptied so nothing in the body pings anyone.
        await(channel(channelId).sendMessage(body).setAllowedMentions(List.of()));
    }

    /**
     * Sends one chat message and returns once Discord has it: a card for coloured events, the
     * webhook identity when a username is given (plain text when webhooks cannot be used), else
     * plain text. Only the listed users can be pinged.
     */
    public void sendChat(ChatBridge.Outgoing message, BooleanSupplier current) throws Exception {
        TextChannel channel = channel(plugin.settings().chat().channel());
        // A colour means an event card; its author line is added only when an author is given.
        if (message.color() != null) {
            EmbedBuilder card = new EmbedBuilder().setDescription(message.text()).setColor(message.color());
            if (message.author() != null) card.setAuthor(message.author(), null, message.avatar());
            // JDA runs the check just before sending and cancels the request when it returns
            // false.
            await(channel.sendMessageEmbeds(card.build()).setAllowedMentions(List.of()).setCheck(current));
            return;
        }
        if (message.username() != null) {
            try {
                // The webhook posts body when it is set, else the plain text.
                await(webhook(channel).sendMessage(message.body() != null ? message.body() : message.text())
                        .setUsername(message.username()).setAvatarUrl(message.avatar())
                        .setAllowedMentions(List.of()).mentionUsers(message.mentions()).setCheck(current));
                return;
            } catch (InsufficientPermissionException | ErrorResponseException unusable) {
                // The failing webhook is forgotten so the next message looks it up or creates it
                // again. This message falls through to a plain text send.
                webhooks.remove(channel.getId());
            }
        }
        // Mentions are cleared first and then only the listed users are re-enabled.
        await(channel.sendMessage(message.text()).setAllowedMentions(List.of())
                .mentionUsers(message.mentions()).setCheck(current));
    }

    private Webhook webhook(TextChannel channel) throws Exception {
        Webhook known = webhooks.get(channel.getId());
        if (known != null) return known;
        // Only a webhook named SolvaTia whose token is known can be reused; without a token the
        // bot cannot post through it. Otherwise one is created and cached per channel.
        Webhook found = await(channel.retrieveWebhooks()).stream()
                .filter(hook -> hook.getName().equals("SolvaTia") && hook.getToken() != null).findFirst().orElse(null);
        if (found == null) found = await(channel.createWebhook("SolvaTia"));
        webhooks.put(channel.getId(), found);
        return found;
    }

    public int chatSlowmodeSeconds() {
        try {
            // Any failure, including an unusable bot or a missing channel, reads as no slowmode
            // (0).
            return channel(plugin.settings().chat().channel()).getSlowmode();
        } catch (Exception unknown) {
            return 0;
        }
    }

    /**
     * The configured invite, else one the bot made (and saved as discord.invite-url) on a channel it
     * can use; "" when none can be had. On the main thread a missing invite is only requested.
     */
    public String invitation() {
        Settings settings = plugin.settings();
        // A configured invite always wins over one the bot made.
        if (settings != null && !settings.invite().isEmpty()) return settings.invite();
        if (!invite.isEmpty() || !usable()) return invite;
        // On the server's main thread a missing invite is not waited for. Creation is queued on a
        // worker and the current value, possibly "", is returned.
        if (plugin.getServer().isPrimaryThread()) {
            plugin.submit(this::createInvite);
            return invite;
        }
        return inviteOrNone();
    }

    private String inviteOrNone() {
        try {
            return createInvite();
        } catch (Exception failure) {
            plugin.getLogger().warning("Could not create a Discord invite: " + failure.getMessage());
            return "";
        }
    }

    private String createInvite() throws Exception {
        // invite is rechecked under the lock, so a caller that waited behind another creation
        // returns that invite instead of making a second one.
        synchronized (inviteLock) {
            Guild guild = guild();
            Settings settings = applied;
            if (!invite.isEmpty() || guild == null || settings == null) return invite;
            Member self = guild.getSelfMember();
            // Candidates come in this order: the panel channel, the chat channel, then every text
            // channel of the guild. The first one where the bot may view the channel and create
            // invites is used.
            TextChannel target = Stream.concat(Stream.of(settings.panelChannel(), settings.chat().channel())
                            .filter(Settings::snowflake).map(guild::getTextChannelById).filter(Objects::nonNull),
                            guild.getTextChannels().stream())
                    .filter(channel -> self.hasPermission(channel, Permission.VIEW_CHANNEL, Permission.CREATE_INSTANT_INVITE))
                    .findFirst().orElse(null);
            if (target == null) return "";
            // Max age 0 makes the invite permanent. Non-unique lets Discord hand back an existing
            // matching invite instead of a new one.
            String url = await(target.createInvite().setMaxAge(0).setUnique(false).reason("SolvaTia invite")).getUrl();
            // The URL is written to the configuration only if no invite is configured there yet.
            plugin.configuration().inviteIfMissing(settings.guild(), url, null);
            invite = url;
            return url;
        }
    }

    /** Refuses a change the running bot cannot accept: an unknown guild, or a channel it cannot use. */
    public void validateChanges(Settings before, Settings next) throws Exception {
        JDA client = jda;
        // Without a connected client nothing can be checked, so the change is accepted.
        if (client == null || client.getStatus() != JDA.Status.CONNECTED) return;
        // When the guild changes, only the new guild's presence in the client is checked. Channel
        // checks would run against the old guild, so they are skipped, and an empty guild id is
        // accepted.
        if (!next.guild().equals(before.guild())) {
            if (!next.guild().isEmpty() && client.getGuildById(next.guild()) == null) {
                throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
            }
            return;
        }
        // The channel checks need the full session, not just a connected client.
        if (!usable()) return;
        // For example, turning toDiscord from false to true with the same channel id sets chat, so
        // that channel is revalidated. Leaving everything as it was does not.
        boolean chat = next.chat().toMinecraft() && !before.chat().toMinecraft()
                || next.chat().toDiscord() && !before.chat().toDiscord()
                || !next.chat().channel().equals(before.chat().channel());
        // The chat channel is validated only when a direction is on and a channel is set.
        if (chat && (next.chat().toMinecraft() || next.chat().toDiscord()) && !next.chat().channel().isEmpty()) {
            validateChannel(next.chat().channel(), false);
        }
        if (!next.panelChannel().isEmpty() && !next.panelChannel().equals(before.panelChannel())) {
            validateChannel(next.panelChannel(), false);
        }
        if (!next.consoleChannel().isEmpty() && !next.consoleChannel().equals(before.consoleChannel())) {
            // The console channel is checked with the extra privacy test.
            validateChannel(next.consoleChannel(), true);
        }
    }

    // ---- panel transport -------------------------------------------------------------------

    @Override
    public boolean exists(Store.Panel panel) throws Exception {
        try {
            // A message that exists but was not posted as this bot's panel counts as not existing.
            return PanelView.recognizable(await(channel(panel.channel()).retrieveMessageById(panel.message())), selfId());
        } catch (ErrorResponseException gone) {
            // A deleted message is reported as absent; any other Discord error propagates.
            if (gone.getErrorResponse() == ErrorResponse.UNKNOWN_MESSAGE) return false;
            throw gone;
        }
    }

    @Override
    public void update(Store.Panel panel) throws Exception {
        // The panel message is edited in place with a freshly built card.
        await(channel(panel.channel()).editMessageById(panel.message(), PanelView.update(card())));
    }

    /** Keeps the panel message (still recognizable) with its buttons disabled; a gone one is fine. */
    @Override
    public void disable(Store.Panel panel) throws Exception {
        try {
            // The disabled card keeps the panel recognizable, so recover() can still find it
            // later.
            await(channel(panel.channel()).editMessageById(panel.message(), PanelView.update(card().asDisabled())));
        } catch (ErrorResponseException gone) {
            if (gone.getErrorResponse() != ErrorResponse.UNKNOWN_MESSAGE) throw gone;
        } catch (SetupProblem missing) {
            // Only a missing channel is tolerated; any other setup problem still propagates.
            if (!missing.key().equals("setup-channel-missing")) throw missing;
        }
    }

    @Override
    public List<String> recover(String channel) throws Exception {
        String self = selfId();
        // Only the newest 100 messages of the channel are scanned; ids of recognizable panels are
        // returned newest first.
        return await(channel(channel).getHistory().retrievePast(100)).stream()
                .filter(message -> PanelView.recognizable(message, self)).map(Message::getId).toList();
    }

    @Override
    public String create(String channel) throws Exception {
        // Returns the new message's id, which identifies the panel from then on.
        return await(channel(channel).sendMessage(PanelView.create(card()))).getId();
    }

    private Container card() {
        Settings settings = plugin.settings();
        Guild guild = guild();
        // The configured image is used first, then the guild icon. With neither a configured image
        // nor a guild there is no image.
        String image = !settings.panelImage().isEmpty() ? settings.panelImage() : guild == null ? null : guild.getIconUrl();
        return PanelView.card(plugin.messages(), activeLanguage(), settings.serverName(), image);
    }

    private String selfId() throws Exception {
        JDA client = jda;
        // Without a client the bot's own id cannot be known, so this reports BOT_UNAVAILABLE.
        if (client == null) throw new SetupProblem(SetupProblem.Code.BOT_UNAVAILABLE);
        return client.getSelfUser().getId();
    }

    // ---- events ----------------------------------------------------------------------------

    private void event(long session, GenericEvent event) {
        // Events of a superseded client are dropped, and after close() the -1 instance drops them
        // all.
        if (session != instance) return;
        try {
            // JDA delivers GuildReadyEvent before ReadyEvent, so ready() has set the flag by the
            // time connected() checks it.
            if (event instanceof GuildReadyEvent guildReady) ready(session, guildReady.getGuild());
            else if (event instanceof ReadyEvent started) connected(session, started.getJDA());
            else if (event instanceof SessionRecreateEvent) generation = counter.incrementAndGet();
            else if (event instanceof ShutdownEvent shutdown) stopped(session, shutdown);
            else if (event instanceof ButtonInteractionEvent button) button(button);
            else if (event instanceof SlashCommandInteractionEvent slash) slash(slash);
            else if (event instanceof ModalInteractionEvent modal) modal(modal);
            else if (event instanceof MessageReceivedEvent message) message(message);
            else if (event instanceof GuildMemberJoinEvent joined) member(joined.getUser(), true, false);
            else if (event instanceof GuildMemberRoleAddEvent added) member(added.getUser(), true, false);
            else if (event instanceof GuildMemberRoleRemoveEvent removed) member(removed.getUser(), true, false);
            else if (event instanceof GuildMemberRemoveEvent left) member(left.getUser(), true, true);
            else if (event instanceof GuildMemberUpdateBoostTimeEvent boost) member(boost.getUser(), false, true);
            else if (event instanceof GuildBanEvent ban) {
                // A ban rechecks the boost and also goes to the ban sync below.
                member(ban.getUser(), false, true);
                banned(ban.getGuild(), ban.getUser().getId(), true);
            }
            else if (event instanceof GuildUnbanEvent unban) banned(unban.getGuild(), unban.getUser().getId(), false);
        } catch (RuntimeException failure) {
            // Runtime failures are reported through the plugin instead of being thrown back into
            // JDA's event handling.
            plugin.error(failure);
        }
    }

    /** The applied guild is loaded; the session becomes usable once JDA reports it is ready. */
    private void ready(long session, Guild guild) {
        Settings settings = applied;
        // A GuildReadyEvent for any other guild leaves ready untouched.
        if (settings != null && guild.getId().equals(settings.guild())) ready = true;
    }

    private void connected(long session, JDA client) {
        // The client is stored here too, so a guild-missing state still has a client to report
        // from.
        jda = client;
        Settings settings = applied;
        // Without the applied guild the session never becomes usable. The client stays up, but
        // state() reports guild-missing.
        if (!ready || settings == null) {
            state = "guild-missing";
            plugin.getLogger().warning("Discord bot " + client.getSelfUser().getName() + " is not in the guild "
                    + (settings == null ? "" : settings.guild()) + "; check bot.yml guild-id and invite the bot");
            plugin.warn("setup-bot-unavailable");
            return;
        }
        // JDA reports CONNECTED just after this event, so the work waits for it on a worker. The
        // session becomes usable after a first connection's invite is saved, so saving it does not
        // drop the chat and notices sent under the settings before it.
        plugin.submit(() -> {
            // Blocks this worker until JDA itself reports CONNECTED.
            client.awaitStatus(JDA.Status.CONNECTED);
            if (settings.invite().isEmpty()) inviteOrNone();
            // A session superseded while this was waiting never marks the newer one connected.
            if (instance == session) state = "connected";
            plugin.getLogger().info("Discord bot connected as " + client.getSelfUser().getName() + " to " + guild().getName());
            // The panel is refreshed only when it is enabled and has a channel.
            if (settings.panelEnabled() && !settings.panelChannel().isEmpty()) {
                plugin.panels().refresh(settings.guild(), settings.panelChannel(), this);
            }
            return null;
        }).exceptionally(failure -> {
            plugin.getLogger().warning("Discord panel refresh failed: " + unwrap(failure).getMessage());
            return null;
        });
        // Command registration runs as a separate task, so a panel failure does not stop it; each
        // failure is logged on its own.
        plugin.submit(() -> {
            client.awaitStatus(JDA.Status.CONNECTED);
            commands(settings);
            return null;
        }).exceptionally(failure -> {
            plugin.getLogger().warning("Discord commands could not be registered: " + unwrap(failure).getMessage());
            return null;
        });
    }

    /** Registers the guild's slash commands; /whois only when enabled, and not again while unchanged. */
    private void commands(Settings settings) throws Exception {
        Guild guild = guild();
        FeatureSettings.Whois whois = settings.features().whois();
        List<SlashCommandData> wanted = new ArrayList<>();
        // Descriptions are cut to 100 characters, Discord's limit for slash command text. The
        // whois default permissions come from its settings.
        if (whois.enabled()) wanted.add(Commands.slash("whois", bound(text("slash-whois", Map.of()), 100))
                .addOption(OptionType.STRING, "query", bound(text("whois-query", Map.of()), 100), true)
                .setDefaultPermissions(Whois.defaultPermissions(whois)));
        for (String name : INFO) wanted.add(Commands.slash(name, bound(text("slash-" + name, Map.of()), 100)));
        List<Command> existing = await(guild.retrieveCommands());
        // A registered /whois is deleted once the feature is disabled.
        for (Command old : existing) if (old.getName().equals("whois") && !whois.enabled()) await(old.delete());
        for (SlashCommandData command : wanted) {
            Command old = existing.stream().filter(known -> known.getName().equals(command.getName())).findFirst().orElse(null);
            // Information commands are always upserted. /whois is upserted only when it is missing
            // or its shape changed, so an unchanged /whois is left alone.
            if (old == null || !command.getName().equals("whois") || !Whois.sameShape(old, command)) await(guild.upsertCommand(command));
        }
    }

    /** A member joined, left, was banned or changed roles or boost: role sync and boost rewards look again. */
    private void member(User user, boolean roles, boolean boost) {
        Settings settings = plugin.settings();
        // Events about bots are ignored, as are any before settings exist.
        if (user.isBot() || settings == null) return;
        // Role sync is queued only when it is enabled and set to follow member events.
        if (roles && settings.roleSync().enabled() && settings.roleSync().memberEvents()) plugin.roles().enqueueMember(user.getId());
        if (boost) plugin.boosts().signal(user.getId());
    }

    private void stopped(long session, ShutdownEvent shutdown) {
        // Only refused intents and a refused token are reported; other close codes leave the state
        // as it is.
        if (shutdown.getCloseCode() == CloseCode.DISALLOWED_INTENTS) {
            failed(session, "Discord refused the privileged gateway intents (message content or server members);"
                    + " enable them for the bot in the developer portal", "setup-intents-denied");
        } else if (shutdown.getCloseCode() == CloseCode.AUTHENTICATION_FAILED) {
            failed(session, "Discord closed the connection: the bot token was refused", "setup-connection-failed");
        }
    }

    /** A ban or unban in the applied guild goes to the ban sync. */
    private void banned(Guild guild, String user, boolean banned) {
        Settings settings = applied;
        // Bans in other guilds are ignored.
        if (settings != null && guild.getId().equals(settings.guild())) plugin.accountSync().fromDiscord(user, banned);
    }

    private void message(MessageReceivedEvent event) {
        ChatBridge chat = plugin.chat();
        Settings settings = plugin.settings();
        // A prefix command needs prefixes enabled, a guild message from a non-bot author, and the
        // text to start with the prefix.
        if (settings != null && settings.prefixEnabled() && event.isFromGuild() && !event.getAuthor().isBot()
                && event.getMessage().getContentRaw().startsWith(settings.botPrefix())) {
            // For example, with prefix "dy!", "dy! players now" becomes " players now", then
            // "players now" after stripping, and the first word is "players".
            String name = event.getMessage().getContentRaw().substring(settings.botPrefix().length()).strip().split("\\s+", 2)[0];
            // Only information command names are consumed here. Other prefixed text falls through
            // to the channel routing below.
            if (INFO.contains(name)) {
                if (settings.community().allows(name, event.getChannel().getId())) {
                    respond(info(name, event.getMember()), event.getChannel()::sendMessage);
                } else {
                    // The refusal is posted openly in the channel, since a plain message has no
                    // ephemeral reply.
                    event.getChannel().sendMessage(PanelView.create(Cards.text(text("channel-not-allowed", Map.of()), RED))).queue(null, plugin::error);
                }
                return;
            }
        }
        if (chat == null || settings == null || !event.isFromGuild()) return;
        String channel = event.getChannel().getId();
        if (channel.equals(settings.chat().channel())) {
            // The current generation goes with each relayed message, so receivers can tell whether
            // the session changed before they act on it.
            chat.receive(event, generation);
        } else if (channel.equals(settings.consoleChannel())) {
            plugin.console().receive(event, generation);
        } else if (channel.equals(settings.bridge().staffChat().channel()) && event.getGuild().getId().equals(settings.guild())
                && !event.getAuthor().isBot() && !event.isWebhookMessage()) {
            plugin.staffChat().receive(event.getAuthor().getId(), event.getAuthor().getEffectiveName(),
                    event.getMessage().getContentDisplay());
        }
    }

    private void button(ButtonInteractionEvent event) {
        String id = event.getComponentId();
        String user = event.getUser().getId();
        // The "dc:" prefix marks a Discord user as the actor for linking confirmations.
        String actor = "dc:" + user;
        Settings settings = plugin.settings();
        switch (id) {
            // The modal requires a code of 6 to 16 characters. Title and label are cut to 45,
            // Discord's modal limits.
            case "dd:panel:link" -> event.replyModal(Modal.create(LINK_MODAL, bound(text("link-modal-title", Map.of()), 45))
                    .addComponents(Label.of(bound(text("link-modal-code", Map.of()), 45),
                            TextInput.create(CODE_FIELD, TextInputStyle.SHORT).setRequiredRange(6, 16).build()))
                    .build()).queue(null, plugin::error);
            // The brand button is only acknowledged, with nothing changed.
            case "dd:panel:brand" -> event.deferEdit().queue(null, plugin::error);
            case "dd:panel:account" -> answer(event, false, () -> {
                // An unlinked user gets Rejected("not-linked"), which answer() shows as its
                // message.
                Store.Link link = linkOf(user);
                Set<String> managed = settings.roleSync().managedIds();
                // Only the member's roles that role sync manages are listed.
                List<String> roles = event.getMember() == null ? List.of() : event.getMember().getRoles().stream()
                        .filter(role -> managed.contains(role.getId())).map(Role::getName).toList();
                return Cards.text(AccountView.details(plugin.messages(), activeLanguage(), link,
                        event.getUser().getName(), settings.accounts(), roles));
            });
            case "dd:panel:unlink" -> answer(event, false, () -> {
                // Returns a token that the confirmation card embeds in its buttons; it expires
                // after the configured confirmation timeout.
                String token = plugin.linking().confirm(actor, linkOf(user), "", "self", settings.confirmationTimeout());
                return AccountView.confirmation(plugin.messages(), activeLanguage(), token, settings.confirmationTimeout());
            });
            default -> {
                // The confirm button id carries the token after its prefix. edit is true, so the
                // confirmation card is replaced by the result.
                if (id.startsWith("dd:confirm:")) answer(event, true, () -> {
                    plugin.unlink(id.substring("dd:confirm:".length()), actor, String::isEmpty);
                    return Cards.text(text("unlinked", Map.of()));
                });
                else if (id.startsWith("dd:cancel:")) answer(event, true, () -> {
                    plugin.linking().cancel(actor);
                    return Cards.text(text("cancelled", Map.of()));
                });
                else if (id.startsWith("dd:giveaway:") && plugin.giveaways() != null) {
                    answer(event, Giveaways.edits(id), () -> plugin.giveaways().button(id, user));
                }
            }
        }
    }

    /** /whois for staff (ephemeral), the information commands where the settings allow them. */
    private void slash(SlashCommandInteractionEvent event) {
        Settings settings = plugin.settings();
        String name = event.getName();
        boolean whois = name.equals("whois");
        // Commands this bot did not register are ignored.
        if (!whois && !INFO.contains(name)) return;
        // /whois is refused with no-permission for members Whois does not allow. Information
        // commands are refused with channel-not-allowed outside permitted channels.
        String refusal = whois ? Whois.allowed(event.getMember(), settings.features().whois()) ? null : "no-permission"
                : settings.community().allows(name, event.getChannel().getId()) ? null : "channel-not-allowed";
        if (refusal != null) {
            event.reply(PanelView.create(Cards.text(text(refusal, Map.of()), RED))).setEphemeral(true).queue(null, plugin::error);
            return;
        }
        // Information commands have no query option, so they get "".
        String query = event.getOption("query", "", OptionMapping::getAsString);
        // The interaction is deferred before the work starts, since Discord expects an answer
        // within seconds. Only /whois is deferred ephemerally, and the card follows through the
        // hook.
        event.deferReply(whois).queue(null, plugin::error);
        respond(whois ? () -> {
            String lang = activeLanguage();
            return Whois.card(Whois.lookup(plugin, query, lang), plugin.messages().get(true, lang, "whois-online"), text("whois-title", Map.of()));
        } : info(name, event.getMember()), event.getHook()::sendMessage);
    }

    /** The card of an information command; server and players are read on the main thread. */
    private Callable<Container> info(String name, Member member) {
        Settings settings = plugin.settings();
        // Settings and language are captured when the callable is built, not when the worker runs
        // it.
        String lang = activeLanguage();
        return () -> Cards.of(switch (name) {
            // Server and player data are captured on the main thread through mainValue; rendering
            // happens on the worker.
            case "server" -> ServerInfo.render(plugin.messages(), lang, plugin.mainValue(() -> ServerInfo.capture(plugin)), settings.community());
            case "players" -> CommunityInfo.players(plugin.messages(), lang, plugin.mainValue(() -> ServerInfo.capturePlayers(plugin)));
            case "ip" -> CommunityInfo.addresses(plugin.messages(), lang, settings.community());
            case "links" -> CommunityInfo.links(plugin.messages(), lang, settings.community());
            // Any other name falls to the help card, which shows more to administrators.
            default -> HelpView.card(plugin.messages(), lang, member != null && member.hasPermission(Permission.ADMINISTRATOR));
        });
    }

    /** Runs the work on a worker and sends its card, or a failure card, through send. */
    private void respond(Callable<Container> work, Function<MessageCreateData, RestAction<?>> send) {
        // A failure is shown as a red failed card whose event value is whatever plugin.error
        // returns for the unwrapped cause.
        plugin.submit(work).whenComplete((card, failure) -> send.apply(PanelView.create(failure == null ? card
                : Cards.text(text("failed", Map.of("event", plugin.error(unwrap(failure)))), RED))).queue(null, plugin::error));
    }

    private void modal(ModalInteractionEvent event) {
        if (!event.getModalId().equals(LINK_MODAL)) return;
        ModalMapping value = event.getValue(CODE_FIELD);
        // The code is stripped and upper-cased, so " ab12cd " becomes "AB12CD". A missing field
        // gives "".
        String code = value == null ? "" : value.getAsString().strip().toUpperCase(Locale.ROOT);
        // The generation is captured when the modal arrives. A reconnect before redemption makes
        // alive(session) false.
        long session = generation;
        Settings settings = plugin.settings();
        // The liveness test only reads fields: Linking holds its lock while it runs.
        answer(event, false, () -> {
            Store.Link link = plugin.linking().redeem(code, event.getUser().getId(), event.getUser().getName(),
                    settings, alive(session), pending -> alive(session));
            // The plugin is told of the new link only after redeem succeeded; a rejection skips it
            // and the card.
            plugin.linked(link);
            return Cards.text(text("linked", Map.of("player", link.name(), "discord", event.getUser().getName())));
        });
    }

    private Store.Link linkOf(String user) throws Exception {
        Optional<Store.Link> link = plugin.store().byDiscord(user);
        // A missing link is a user-facing rejection, not an error.
        if (link.isEmpty()) throw new Linking.Rejected("not-linked");
        return link.get();
    }

    /**
     * Runs the work on a worker and answers ephemerally with its card, or with the rejection's
     * message; edit replaces the clicked (confirmation) card instead.
     */
    private void answer(IReplyCallback event, boolean edit, Callable<Container> work) {
        // Both outcomes reply exactly once, either with the card or with a rejection or failure
        // card.
        plugin.submit(work).whenComplete((card, failure) -> {
            Container shown = card;
            if (failure != null) {
                // Rejections show their own message and values. Anything else is reported through
                // plugin.error and shown as a failed card.
                Throwable cause = unwrap(failure);
                shown = Cards.text(cause instanceof Linking.Rejected rejected ? text(rejected.key, rejected.values)
                        : text("failed", Map.of("event", plugin.error(cause))), RED);
            }
            // Only a button interaction can edit the clicked message; any other callback replies
            // ephemerally.
            if (edit && event instanceof ButtonInteractionEvent button) {
                button.editMessage(PanelView.update(shown)).queue(null, plugin::error);
            } else {
                event.reply(PanelView.create(shown)).setEphemeral(true).queue(null, plugin::error);
            }
        });
    }

    private static Throwable unwrap(Throwable failure) {
        while (failure instanceof CompletionException && failure.getCause() != null) failure = failure.getCause();
        return failure;
    }

    private static String bound(String text, int limit) {
        // For example, a 120-character text with limit 100 keeps its first 100 characters; shorter
        // text is returned as is.
        return text.length() <= limit ? text : text.substring(0, limit);
    }
}
