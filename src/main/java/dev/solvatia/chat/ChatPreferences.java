/*
 * Keeps per-player chat preferences, three boolean flags, in a bounded in-memory cache backed by a
 * SQLite file, with all database work done on one worker thread. get answers from the cache,
 * shares a load already in flight, or queues a read. set queues a read-modify-write that upserts
 * only when the value changes. Both register their future in loading and pending and tag it with a
 * per-id session token, so results that land after leave or eviction are not cached. close fails
 * every pending future and shuts the worker down, and its termination hook closes the connection.
 */
package dev.solvatia.chat;

import dev.solvatia.util.PluginThreads;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Caller-facing state is guarded by this object's monitor; worker tasks take the same monitor
 * before touching cache, loading or sessions.
 */
public final class ChatPreferences implements AutoCloseable {
  public record Preference(boolean inbound, boolean outbound, boolean notifications) {}

  /**
   * Returned when a player has no stored row: inbound and outbound on, notifications off.
   */
  private static final Preference DEFAULT = new Preference(true, true, false);
  private final Path file;
  // Single worker thread owns the database connection and closes it once terminated.
  private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new ArrayBlockingQueue<>(256), PluginThreads.factory("SolvaTia-chat-preferences"), new ThreadPoolExecutor.AbortPolicy()) {
    // Recorded so that close, when called from inside a task, does not wait for a termination that
    // cannot happen while its own task is still running.
    @Override protected void beforeExecute(final Thread thread, final Runnable operation) { workerThread = thread; }
    // Runs only after the last task has finished, so no task can be using the connection when it
    // closes.
    @Override protected void terminated() {
      try { if (connection != null) connection.close(); } catch (final SQLException failure) {
        Logger.getLogger("SolvaTia").warning("Chat preference storage could not close cleanly (values withheld).");
      }
    }
  };
  /**
   * Access-ordered, so iteration starts at the least recently used entry and a get that hits the
   * cache refreshes that entry.
   */
  private final Map<UUID, Preference> cache = new LinkedHashMap<>(64, .75F, true);
  /**
   * In-flight future per id. Concurrent gets share it, and a get made during a set waits for that
   * set's result.
   */
  private final Map<UUID, CompletableFuture<Preference>> loading = new HashMap<>();
  /**
   * Token per id that ties a task to the session it started in; a missing or replaced token tells
   * the task not to cache its result.
   */
  private final Map<UUID, Object> sessions = new HashMap<>();
  private Connection connection;
  private volatile boolean closed;
  private volatile Thread workerThread;
  /**
   * Concurrent set so close can iterate it outside the lock while completion callbacks remove
   * entries.
   */
  private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();

  public ChatPreferences(final Path file) { this.file = Objects.requireNonNull(file); }
  public synchronized Preference peek(final UUID id) { return cache.get(id); }
  /**
   * A task already in flight still completes its future, but its session no longer matches, so its
   * value is not cached.
   */
  public synchronized void leave(final UUID id) { cache.remove(id); loading.remove(id); sessions.remove(id); }
  private synchronized void remember(final UUID id, final Preference value) {
    // Stops late results from refilling the cache after close has cleared it.
    if (closed) return;
    cache.put(id, value);
    // With 2048 entries cached, adding a new id evicts the least recently used one and drops its
    // session too, so a load still running for that id will not cache.
    while (cache.size() > 2048) {
      final var oldest = cache.keySet().iterator().next();
      cache.remove(oldest);
      sessions.remove(oldest);
    }
  }

  private synchronized void release(final UUID id, final CompletableFuture<Preference> result) {
    // Removes the entry only if it still maps to this future, so a newer future put by set is
    // kept.
    loading.remove(id, result);
    // The session survives while the id is cached or still loading.
    if (!cache.containsKey(id) && !loading.containsKey(id)) sessions.remove(id);
  }

  // Opens the database lazily and refuses files whose integrity or schema is unexpected.
  private Connection db() throws Exception {
    // Called only from worker tasks, so this lazy setup needs no lock.
    if (connection == null) {
      Files.createDirectories(file.toAbsolutePath().getParent());
      final var candidate = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
      try (Statement statement = candidate.createStatement()) {
      statement.execute("PRAGMA busy_timeout=3000");
      try (ResultSet rows = statement.executeQuery("PRAGMA quick_check")) {
        // A healthy database returns a single row reading ok.
        if (!rows.next() || !rows.getString(1).equals("ok")) throw new SQLException("Invalid chat preference integrity");
      }
      final int version;
      try (ResultSet rows = statement.executeQuery("PRAGMA user_version")) { version = rows.next() ? rows.getInt(1) : -1; }
      final Set<String> tables = new HashSet<>();
      try (ResultSet rows = statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) {
        while (rows.next()) tables.add(rows.getString(1));
      }
      // && binds tighter than ||. Accepted: an empty file at version 0, or exactly the
      // chat_preferences table at version 0 or 1. Version 1 with no tables is rejected.
      if (version < 0 || version > 1 || tables.isEmpty() && version != 0
          || !tables.isEmpty() && !tables.equals(Set.of("chat_preferences"))) throw new SQLException("Unsupported chat preference schema");
      if (!tables.isEmpty()) {
        final Set<String> columns = new HashSet<>();
        final Map<String, Integer> keys = new HashMap<>();
        try (ResultSet rows = statement.executeQuery("PRAGMA table_info(chat_preferences)")) {
          while (rows.next()) {
            columns.add(rows.getString("name"));
            // pk is the column's 1-based position in the primary key, and 0 if it is not part of
            // it.
            if (rows.getInt("pk") > 0) keys.put(rows.getString("name"), rows.getInt("pk"));
          }
        }
        if (!columns.equals(Set.of("uuid", "inbound", "outbound", "notify")) || !keys.equals(Map.of("uuid", 1))) {
          throw new SQLException("Invalid chat preference schema");
        }
      }
        // Creating the table is a no-op when it already exists, and the version is then stamped as
        // 1.
        statement.execute("CREATE TABLE IF NOT EXISTS chat_preferences (uuid TEXT PRIMARY KEY, inbound INTEGER NOT NULL, outbound INTEGER NOT NULL, notify INTEGER NOT NULL)");
        statement.execute("PRAGMA user_version=1");
        connection = candidate;
      } catch (final Exception failure) {
        // connection stays null, so the next call retries from scratch.
        candidate.close();
        throw failure;
      }
    }
    return connection;
  }

  private Preference read(final UUID id) throws Exception {
    try (PreparedStatement query = db().prepareStatement("SELECT inbound,outbound,notify FROM chat_preferences WHERE uuid=?")) {
      query.setString(1, id.toString());
      try (ResultSet rows = query.executeQuery()) {
        if (!rows.next()) return DEFAULT;
        // Each column must be a Number equal to 0 or 1. For 0.5, intValue is 0 but doubleValue is
        // 0.5, so it is rejected. 2 is out of range and a non-Number fails the instanceof.
        for (var i = 1; i <= 3; i++) {
          final var value = rows.getObject(i);
          if (!(value instanceof Number n) || n.intValue() < 0 || n.intValue() > 1 || n.doubleValue() != n.intValue())
            throw new SQLException("Invalid chat preference value");
        }
        return new Preference(rows.getBoolean(1), rows.getBoolean(2), rows.getBoolean(3));
      }
    }
  }

  public synchronized CompletableFuture<Preference> get(final UUID id) {
    if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Chat preferences closed"));
    final var cached = cache.get(id);
    if (cached != null) return CompletableFuture.completedFuture(cached);
    final var pending = loading.get(id);
    if (pending != null) return pending;
    final var result = new CompletableFuture<Preference>();
    this.pending.add(result);
    result.whenComplete((value, error) -> this.pending.remove(result));
    loading.put(id, result);
    // The session token lets results of loads started before leave() be dropped.
    final var session = sessions.computeIfAbsent(id, ignored -> new Object());
    try {
      worker.execute(() -> {
        try {
          if (closed) throw new IllegalStateException("Chat preferences closed");
          final var value = read(id);
          // Caching and releasing under one lock leaves no moment where neither map holds the id.
          // Without it, a concurrent get could start a second read.
          synchronized (this) {
            if (sessions.get(id) == session) remember(id, value);
            release(id, result);
          }
          // Completing outside the lock keeps dependent callbacks from running while the monitor
          // is held.
          result.complete(value);
        } catch (final Exception failure) {
          release(id, result);
          result.completeExceptionally(failure);
        }
      });
    } catch (final RejectedExecutionException failure) {
      release(id, result);
      result.completeExceptionally(failure);
    }
    return result;
  }

  /**
   * Unlike get, this always queues a task and replaces any loading entry, so later gets wait for
   * the write.
   */
  public synchronized CompletableFuture<Preference> set(final UUID id, final String key, final boolean enabled) {
    // Only "inbound", "outbound" and "notify" are accepted; any other key throws before anything
    // is queued.
    if (!Set.of("inbound", "outbound", "notify").contains(key))
      throw new IllegalArgumentException("Unknown chat preference");
    if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Chat preferences closed"));
    final var result = new CompletableFuture<Preference>();
    pending.add(result);
    result.whenComplete((value, error) -> pending.remove(result));
    loading.put(id, result);
    final var session = sessions.computeIfAbsent(id, ignored -> new Object());
    try {
      worker.execute(() -> {
        try {
          if (closed) throw new IllegalStateException("Chat preferences closed");
          // The single worker runs each read and write back to back, so sets on one id apply in
          // submission order.
          final var previous = read(id);
          final var value = new Preference(
              key.equals("inbound") ? enabled : previous.inbound(),
              key.equals("outbound") ? enabled : previous.outbound(),
              key.equals("notify") ? enabled : previous.notifications());
          // Skipped when nothing changes. For example, set("inbound", true) with no stored row
          // leaves the table untouched.
          if (!value.equals(previous)) try (PreparedStatement query = db().prepareStatement("INSERT INTO chat_preferences(uuid,inbound,outbound,notify) VALUES(?,?,?,?) ON CONFLICT(uuid) DO UPDATE SET inbound=excluded.inbound,outbound=excluded.outbound,notify=excluded.notify")) {
            query.setString(1, id.toString());
            query.setBoolean(2, value.inbound());
            query.setBoolean(3, value.outbound());
            query.setBoolean(4, value.notifications());
            query.executeUpdate();
          }
          synchronized (this) {
            if (sessions.get(id) == session) remember(id, value);
            release(id, result);
          }
          result.complete(value);
        } catch (final Exception failure) {
          release(id, result);
          result.completeExceptionally(failure);
        }
      });
    } catch (final RejectedExecutionException failure) {
      release(id, result);
      result.completeExceptionally(failure);
    }
    return result;
  }

  @Override public void close() {
    synchronized (this) { closed = true; cache.clear(); loading.clear(); sessions.clear(); }
    // Runs outside the lock. Futures that already completed are unaffected.
    pending.forEach(future -> future.completeExceptionally(new IllegalStateException("Chat preferences closed")));
    worker.shutdownNow();
    // From the worker thread, waiting would only run out the four-second deadline.
    if (Thread.currentThread() != workerThread) try {
      if (!worker.awaitTermination(4, TimeUnit.SECONDS)) Logger.getLogger("SolvaTia").warning("Chat preference worker shutdown deadline reached (values withheld).");
    } catch (final InterruptedException failure) { Thread.currentThread().interrupt(); }
  }
}
