/*
 * Relays server log events at INFO or above to a Discord console channel and runs commands posted
 * there as the server console. attach installs a Log4j root appender that fills a LogBuffer and
 * schedules flush every 250 ms, which sends the drained text as one message. receive filters and
 * rate-limits incoming messages, then on a worker fetches the member twice to check authority,
 * records the message id, audits, and dispatches on the main thread. Most stages compare a
 * captured policy version, bot session and settings snapshot against current values, so invalidate
 * and close make queued or in-flight work stop.
 */
package dev.solvatia.console;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Cards;
import dev.solvatia.discord.PanelView;
import dev.solvatia.language.ConsoleDiagnostics;
import dev.solvatia.util.PluginThreads;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageType;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public final class ConsoleBridge implements AutoCloseable {
  /**
   * Each value maps to the result string stored and audited for a command.
   */
  private enum DispatchResult { DISPATCHED, NOT_FOUND, REJECTED }
  private final SolvaTia plugin; private final LogBuffer buffer = new LogBuffer();
  /**
   * policy is incremented by invalidate and compared with the value captured at the start of work;
   * pending counts command tasks not yet completed and is capped at 50.
   */
  private final AtomicLong policy = new AtomicLong(); private final AtomicInteger pending = new AtomicInteger();
  /**
   * Set while a flush runs; compareAndSet in flush keeps flush runs from overlapping.
   */
  private final AtomicBoolean flushPending = new AtomicBoolean();
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(PluginThreads.factory("SolvaTia-relay"));
  /**
   * users maps an author id to their last accepted command time, and channelTimes holds accept
   * times from the last 60 seconds; both are guarded by the users lock.
   */
  private final Map<String, Instant> users = new HashMap<>(); private final Deque<Instant> channelTimes = new ArrayDeque<>();
  private volatile boolean closed; private AbstractAppender appender; private Logger root;
  /**
   * validatedRelay holds the key of the last successful channel validation, failures sets the
   * backoff length, and lastFailureLog limits error logging to once a minute.
   */
  private String validatedRelay = ""; private long validatedAt; private volatile long nextFlushNanos; private int failures; private Instant lastFailureLog = Instant.EPOCH;

  public ConsoleBridge(SolvaTia plugin) { this.plugin = plugin; }
  public LogBuffer buffer() { return buffer; }

  /**
   * Stays false when attach could not install the appender.
   */
  public boolean attached() { return appender != null && appender.isStarted(); }

  public void attach() {
    try {
      // The cast fails when the logging backend is not Log4j core. The flush timer below is still
      // scheduled in that case.
      LoggerContext context = (LoggerContext) LogManager.getContext(false);
      root = context.getRootLogger();
      appender = new AbstractAppender("SolvaTiaRelay", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
          String name = event.getLoggerName() == null ? "" : event.getLoggerName();
          // Level filtering includes INFO itself. Events from this plugin, JDA, OkHttp or threads
          // named SolvaTia are dropped, so the relay's own Discord traffic is not fed back into
          // the buffer.
          if (closed || !plugin.ready() || !plugin.settings().consoleEnabled()
              || !event.getLevel().isMoreSpecificThan(Level.INFO)
              || name.contains("SolvaTia") || name.startsWith("dev.solvatia")
              || name.startsWith("net.dv8tion") || name.startsWith("okhttp")
              || event.getThreadName().startsWith("SolvaTia")) return;
          buffer.offer("[" + event.getLevel() + "] " + event.getMessage().getFormattedMessage());
          // A stack trace goes in as a separate buffer entry after its message line.
          if (event.getThrown() != null) {
            StringWriter writer = new StringWriter();
            event.getThrown().printStackTrace(new PrintWriter(writer));
            buffer.offer(writer.toString());
          }
        }
      };
      appender.start();
      root.addAppender(appender);
    } catch (LinkageError | ClassCastException e) {
      plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-log-backend", Map.of()));
    }
    timer.scheduleWithFixedDelay(this::flush, 250, 250, TimeUnit.MILLISECONDS);
  }

  public void invalidate() {
    // The version bump and clear happen under the buffer lock that flush also drains under, so a
    // flush that began earlier cannot drain lines after this point. The rate-limit state is reset
    // too.
    synchronized (buffer) { policy.incrementAndGet(); buffer.clear(); }
    synchronized (users) { users.clear(); channelTimes.clear(); }
  }

  static final long RELAY_CHECK_NANOS = TimeUnit.SECONDS.toNanos(60);

  /**
   * captured.equals uses record equality, so a change to any setting stops a relay that began
   * under the old settings.
   */
  private boolean relayCurrent(long version, long session, Settings captured) {
    return !closed && plugin.ready() && version == policy.get() && plugin.bot().alive(session)
        && plugin.bot().usable() && captured.equals(plugin.settings()) && captured.consoleEnabled();
  }

  private void flush() {
    // Cheap checks come first. flushPending is claimed last, so an early return never leaves it
    // set.
    if (closed || buffer.size() == 0 || System.nanoTime() < nextFlushNanos
        || !plugin.ready() || !plugin.settings().consoleEnabled()
        || plugin.settings().consoleChannel().isEmpty() || !plugin.bot().usable()
        || !flushPending.compareAndSet(false, true)) return;
    // Snapshot once; every later check compares against these three values.
    long version = policy.get(); long session = plugin.bot().generation(); Settings captured = plugin.settings();
    try {
      if (!relayCurrent(version, session, captured)) return;
      String key = version + ":" + session + ":" + captured.consoleChannel();
      long now = System.nanoTime();
      // The channel is validated again when the version, session or channel changes, or after 60
      // seconds.
      if (!key.equals(validatedRelay) || now - validatedAt > RELAY_CHECK_NANOS) {
        plugin.bot().validateChannel(captured.consoleChannel(), true); validatedRelay = key; validatedAt = now;
      }
      TextChannel target = plugin.bot().channel(captured.consoleChannel());
      String text;
      synchronized (buffer) {
        // Checked again inside the lock, so an invalidate between the first check and the drain
        // leaves the buffer alone.
        if (!relayCurrent(version, session, captured)) return;
        text = buffer.drain();
      }
      if (!text.isEmpty()) {
        // No mentions are allowed, so relayed log text cannot ping anyone, and setCheck repeats
        // relayCurrent just before the request runs.
        plugin.bot().await(target.sendMessage(PanelView.create(Cards.console(text)))
            .setAllowedMentions(List.of()).setCheck(() -> relayCurrent(version, session, captured)));
      }
      // A successful pass clears the backoff.
      failures = 0; nextFlushNanos = 0;
    } catch (Exception failure) {
      // Back off exponentially with jitter and log at most once a minute.
      validatedRelay = "";
      // Failures from an old version or session neither back off nor log. Otherwise the delay is
      // min(60, 2 << failures) seconds plus up to one second of jitter: 4, 8, 16, 32, then 60
      // seconds from the fifth failure on.
      if (!closed && version == policy.get() && plugin.bot().alive(session)) {
        failures = Math.min(failures + 1, 5);
        nextFlushNanos = System.nanoTime()
            + TimeUnit.SECONDS.toNanos(Math.min(60, 2L << failures))
            + ThreadLocalRandom.current().nextLong(1_000_000_000L);
        Instant now = plugin.clock().instant();
        if (now.isAfter(lastFailureLog.plusSeconds(60))) { lastFailureLog = now; plugin.error(failure); }
      }
    } finally { flushPending.set(false); }
  }

  /**
   * Entries older than 120 seconds are pruned. A user must wait 2 seconds between accepted
   * commands, the channel accepts at most 20 per rolling 60 seconds, and with 4096 users tracked a
   * new user is refused. Requests that are accepted here but fail later still count.
   */
  private boolean rate(String user) {
    synchronized (users) {
      Instant now = plugin.clock().instant();
      users.values().removeIf(t -> !now.isBefore(t.plusSeconds(120)));
      while (!channelTimes.isEmpty() && !now.isBefore(channelTimes.peekFirst().plusSeconds(60))) {
        channelTimes.removeFirst();
      }
      if (users.size() >= 4096 && !users.containsKey(user) || (users.containsKey(user)
              && now.isBefore(users.get(user).plusSeconds(2))) || channelTimes.size() >= 20) {
        return false;
      }
      users.put(user, now); channelTimes.addLast(now); return true;
    }
  }

  private boolean access(Member member, TextChannel channel, Settings settings) {
    return member.hasPermission(channel, Permission.VIEW_CHANNEL)
        && ConsolePolicy.authorized(member.hasPermission(Permission.ADMINISTRATOR),
            member.getRoles().stream().map(ISnowflake::getId)
                .collect(Collectors.toSet()), settings);
  }

  /**
   * Delegates to the bridge settings; called both on the worker and again on the main thread.
   */
  static boolean blocked(String command, Settings settings) {
    return settings.bridge().blocked(command);
  }

  public void receive(MessageReceivedEvent event, long session) {
    // Only ordinary user messages count, and text starting with "dy!", the only value Settings
    // accepts for bot.prefix, is left to prefix commands.
    if (event.getMessage().getType() != MessageType.DEFAULT) return;
    Settings captured = plugin.settings(); String raw = event.getMessage().getContentRaw();
    if (raw.startsWith("dy!")) return;
    ConsolePolicy.Source source = new ConsolePolicy.Source(event.getGuild().getId(),
        event.getChannel().getId(), !event.getAuthor().isBot(), event.isWebhookMessage(),
        event.getChannel().getType().isThread(), event.getMessage().isEdited(),
        !event.getMessage().getAttachments().isEmpty());
    // The source check runs before rate, so messages outside the console channel use no quota, but
    // a message that then fails to parse has already used some.
    if (!ConsolePolicy.source(source, captured)) return; if (!rate(event.getAuthor().getId())) return;
    String command;
    try { command = ConsolePolicy.command(raw); } catch (IllegalArgumentException e) { return; }
    // Increment first, then undo on overflow, so the count never stays above 50.
    if (pending.incrementAndGet() > 50) { pending.decrementAndGet(); return; }
    long version = policy.get(); String user = event.getAuthor().getId(); String message = event.getMessageId();
    Instant created = event.getMessage().getTimeCreated().toInstant();
    plugin.submit(() -> {
      // abs makes the 30-second window hold whichever way the clocks differ. A throw here goes to
      // whenComplete and is logged only while the request is still current.
      if (closed || version != policy.get() || !plugin.bot().alive(session) || Duration.between(created,
          plugin.clock().instant()).abs().getSeconds() > 30) throw new IllegalStateException("Expired console request");
      plugin.bot().validateChannel(captured.consoleChannel(), true);
      TextChannel channel = plugin.bot().channel(captured.consoleChannel());
      // useCache(false) makes the fetch use fresh role data rather than the member cache.
      Member member = plugin.bot().await(channel.getGuild().retrieveMemberById(user).useCache(false));
      String authority = plugin.bot().consoleAuthority(member, captured);
      if (authority.isEmpty()) throw new IllegalStateException("Console access denied");
      // The store rejects a message id it has already accepted, so a repeated delivery ends here
      // before any audit or dispatch.
      if (!plugin.store().accept(message, plugin.clock().instant())) return false;
      // Only the first word is sanitised into the audit; arguments are never written.
      String root = command.split(" ", 2)[0];
      plugin.audit().write(user, "console-accepted guild=" + captured.guild()
          + " channel=" + captured.consoleChannel(), message,
          "root=" + buffer.sanitize(root) + " args=omitted authority=" + authority);
      // Authority is fetched and checked a second time after the audit write, and a loss of access
      // between the two fetches aborts the command.
      Member fresh = plugin.bot().await(channel.getGuild().retrieveMemberById(user).useCache(false));
      plugin.bot().channel(captured.consoleChannel());
      if (plugin.bot().consoleAuthority(fresh, captured).isEmpty()) {
        throw new IllegalStateException("Console access changed");
      }
      // Commands blocked under the captured settings are recorded as "blocked" without going to
      // the main thread.
      if (ConsoleBridge.blocked(command, captured)) {
        plugin.store().result(message, "blocked");
        plugin.audit().write(user, "console-result", message, "blocked");
        return false;
      }
      // Re-check the command and dispatch policy on the Bukkit thread right before dispatch.
      DispatchResult dispatched = plugin.mainValue(() -> {
        Settings now = plugin.settings();
        if (ConsoleBridge.blocked(command, now)) {
          return DispatchResult.REJECTED;
        }
        // Any settings change since capture, a lost content capability or a request now older than
        // 30 seconds gives REJECTED. dispatchCommand returning false gives NOT_FOUND.
        return !closed && version == policy.get() && plugin.bot().alive(session)
            && now.equals(captured) && now.consoleEnabled() && now.commandsEnabled()
            && plugin.bot().content() && Duration.between(created,
                plugin.clock().instant()).abs().getSeconds() <= 30
            ? plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command)
                ? DispatchResult.DISPATCHED
                : DispatchResult.NOT_FOUND
            : DispatchResult.REJECTED;
      });
      String result = switch (dispatched) {
        case DISPATCHED -> "dispatched";
        case NOT_FOUND -> "not-found";
        case REJECTED -> "rejected";
      };
      plugin.store().result(message, result);
      plugin.audit().write(user, "console-result", message, result);
      return true;
    }).whenComplete((value, error) -> {
      // Runs on both success and failure, so each accepted increment is matched by one decrement.
      pending.decrementAndGet();
      if (error != null && !closed && version == policy.get() && plugin.bot().alive(session)) {
        plugin.error(error);
      }
    });
  }

  @Override
  public void close() {
    // closed is set first so the appender and queued tasks stop, then invalidate clears state,
    // shutdownNow interrupts the timer, and the appender is detached only if attach created it.
    closed = true; invalidate(); timer.shutdownNow();
    if (root != null && appender != null) { root.removeAppender(appender); appender.stop(); }
  }
}
