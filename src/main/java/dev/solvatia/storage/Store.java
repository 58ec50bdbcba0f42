package dev.solvatia.storage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * SQLite store for account links, per-player languages, the panel and status-card locations,
 * accepted console messages and the role-sync queue. Public database methods are synchronized over
 * one connection. The reward generations live in memory so the server thread never waits on it.
 */
public final class Store implements AutoCloseable {
    /** version changes on every link, so an unlink or relink never matches an older copy. */
    public record Link(UUID uuid, String discord, String name, Instant linkedAt, String version, String discordName) {}
    public record Panel(String guild, String channel, String message) {}
    public record LinkSnapshot(Optional<Link> link, long generation) {}
    /** phase 0 pages links, 1 pages known targets, 2 means the target pages are finished. */
    public record RoleSweep(String guild, boolean cleanup, String linkCursor, String targetCursor, int phase, long batch) {}
    /** revision identifies the stored row as handed out; any re-queue or finish changes it. */
    public record RoleTarget(String guild, String discord, boolean cleanup, long batch, long revision) {}

    /** Thrown by link() when the caller's liveness check fails right before commit. */
    public static final class Revoked extends Exception {
        Revoked() { super("Link request no longer valid"); }
    }

    private interface SqlCall<T> { T call() throws SQLException; }

    private static final Set<String> LANGUAGES = Set.of("en", "tr", "de", "es", "ru");
    private static final Set<String> RESULTS = Set.of("blocked", "dispatched", "not-found", "rejected");
    private static final Set<String> FINISHED = Set.of("PENDING", "FAILED", "SUCCESS", "ABSENT");
    private static final String LINK = "SELECT uuid,discord,name,linked_at,version,discord_name FROM links ";
    private static final String TARGET = "SELECT guild,discord,cleanup,batch,revision FROM role_targets ";
    /**
     * The exact schema, version 1. An existing file must hold exactly these statements in
     * sqlite_master; anything else is refused rather than migrated.
     */
    private static final Map<String, String> SCHEMA = Map.ofEntries(
            Map.entry("links", "CREATE TABLE links(uuid TEXT PRIMARY KEY NOT NULL,discord TEXT UNIQUE NOT NULL,name TEXT NOT NULL,linked_at INTEGER NOT NULL,version TEXT NOT NULL,discord_name TEXT NOT NULL)"),
            Map.entry("links_name", "CREATE INDEX links_name ON links(name COLLATE NOCASE)"),
            Map.entry("link_history", "CREATE TABLE link_history(kind TEXT NOT NULL CHECK(kind IN ('minecraft','discord')),identity TEXT NOT NULL,version TEXT NOT NULL,PRIMARY KEY(kind,identity))"),
            Map.entry("languages", "CREATE TABLE languages(uuid TEXT PRIMARY KEY NOT NULL,code TEXT NOT NULL CHECK(code IN ('en','tr','de','es','ru')))"),
            Map.entry("locations", "CREATE TABLE locations(kind TEXT PRIMARY KEY NOT NULL CHECK(kind IN ('panel','status')),guild TEXT NOT NULL,channel TEXT NOT NULL,message TEXT NOT NULL)"),
            Map.entry("console_messages", "CREATE TABLE console_messages(id TEXT PRIMARY KEY NOT NULL,accepted_at INTEGER NOT NULL,result TEXT NOT NULL DEFAULT '' CHECK(result IN ('','blocked','dispatched','not-found','rejected')))"),
            Map.entry("role_sets", "CREATE TABLE role_sets(guild TEXT NOT NULL,kind TEXT NOT NULL CHECK(kind IN ('history','cleanup')),role TEXT NOT NULL,PRIMARY KEY(guild,kind,role))"),
            Map.entry("role_sweeps", "CREATE TABLE role_sweeps(guild TEXT PRIMARY KEY NOT NULL,cleanup INTEGER NOT NULL CHECK(cleanup IN (0,1)),link_cursor TEXT NOT NULL,target_cursor TEXT NOT NULL,phase INTEGER NOT NULL CHECK(phase BETWEEN 0 AND 2),batch INTEGER NOT NULL)"),
            Map.entry("role_targets", "CREATE TABLE role_targets(guild TEXT NOT NULL,discord TEXT NOT NULL,state TEXT NOT NULL CHECK(state IN ('QUEUED','PENDING','FAILED','SUCCESS','ABSENT')),due_at INTEGER NOT NULL,scheduled INTEGER NOT NULL CHECK(scheduled IN (0,1)),cleanup INTEGER NOT NULL CHECK(cleanup IN (0,1)),batch INTEGER NOT NULL,revision INTEGER NOT NULL,PRIMARY KEY(guild,discord))"),
            Map.entry("role_due", "CREATE INDEX role_due ON role_targets(guild,cleanup,due_at)"));

    private final Connection db;
    private volatile boolean writable = true;
    private final Map<String, Long> generations = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    public Store(Path file) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            try (ResultSet r = s.executeQuery("PRAGMA quick_check")) {
                if (!r.next() || !"ok".equals(r.getString(1))) throw new SQLException("Link database integrity check failed");
            }
            int version;
            try (ResultSet r = s.executeQuery("PRAGMA user_version")) { version = r.next() ? r.getInt(1) : -1; }
            Map<String, String> found = new HashMap<>();
            try (ResultSet r = s.executeQuery("SELECT name,sql FROM sqlite_master WHERE name NOT LIKE 'sqlite_%'")) {
                while (r.next()) found.put(r.getString(1), r.getString(2));
            }
            // Accepted: an empty file at version 0, or exactly this schema at version 1.
            if (!(found.isEmpty() && version == 0 || version == 1 && found.equals(SCHEMA)))
                throw new SQLException("Unsupported link database schema");
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            if (found.isEmpty()) {
                // Tables, indexes and the version commit together.
                db.setAutoCommit(false);
                for (String sql : SCHEMA.values()) if (sql.startsWith("CREATE TABLE")) s.execute(sql);
                for (String sql : SCHEMA.values()) if (sql.startsWith("CREATE INDEX")) s.execute(sql);
                s.execute("PRAGMA user_version=1");
                db.commit();
                db.setAutoCommit(true);
            }
        } catch (Exception error) {
            try { if (!db.getAutoCommit()) db.rollback(); } catch (SQLException rollback) { error.addSuppressed(rollback); }
            db.close();
            throw error;
        }
    }

    /** False after a failed mutation or after close. */
    public boolean writable() { return writable; }

    /** Runs one mutation in a transaction. Any SQL failure blocks later mutations. */
    private <T> T write(SqlCall<T> call) throws SQLException {
        if (!writable) throw new SQLException("Link database mutations unavailable");
        try {
            db.setAutoCommit(false);
            T result = call.call();
            db.commit();
            return result;
        } catch (SQLException | RuntimeException error) {
            if (error instanceof SQLException) writable = false;
            try { db.rollback(); } catch (SQLException rollback) { writable = false; error.addSuppressed(rollback); }
            throw error;
        } finally {
            try { db.setAutoCommit(true); } catch (SQLException restore) { writable = false; }
        }
    }

    private int update(String sql, Object... values) throws SQLException {
        try (PreparedStatement p = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) p.setObject(i + 1, values[i]);
            return p.executeUpdate();
        }
    }

    private <T> List<T> query(String sql, Row<T> row, Object... values) throws SQLException {
        List<T> result = new ArrayList<>();
        try (PreparedStatement p = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) p.setObject(i + 1, values[i]);
            try (ResultSet r = p.executeQuery()) { while (r.next()) result.add(row.read(r)); }
        }
        return List.copyOf(result);
    }

    private interface Row<T> { T read(ResultSet r) throws SQLException; }

    private static Link link(ResultSet r) throws SQLException {
        return new Link(UUID.fromString(r.getString(1)), r.getString(2), r.getString(3),
                Instant.ofEpochMilli(r.getLong(4)), r.getString(5), r.getString(6));
    }

    private static RoleTarget target(ResultSet r) throws SQLException {
        return new RoleTarget(r.getString(1), r.getString(2), r.getInt(3) == 1, r.getLong(4), r.getLong(5));
    }

    /** Epoch millis, clamped for far-off instants such as Instant.MAX. */
    private static long millis(Instant at) {
        try { return at.toEpochMilli(); } catch (ArithmeticException overflow) { return at.isBefore(Instant.EPOCH) ? Long.MIN_VALUE : Long.MAX_VALUE; }
    }

    private static int page(int limit) {
        if (limit < 1 || limit > 20) throw new IllegalArgumentException("Page exceeds bound");
        return limit;
    }

    // ---- Links ----

    public synchronized Optional<Link> byUuid(UUID uuid) throws SQLException {
        return query(LINK + "WHERE uuid=?", Store::link, uuid.toString()).stream().findFirst();
    }

    public synchronized Optional<Link> byDiscord(String discord) throws SQLException {
        return query(LINK + "WHERE discord=?", Store::link, discord).stream().findFirst();
    }

    /** Case-insensitive; the most recent link wins if two accounts share a name. */
    public synchronized Optional<Link> byName(String name) throws SQLException {
        return query(LINK + "WHERE name=? COLLATE NOCASE ORDER BY linked_at DESC LIMIT 1", Store::link, name).stream().findFirst();
    }

    /**
     * Creates the link with a fresh version. stillLive is checked last, inside the transaction,
     * and a false answer rolls everything back and throws Revoked.
     */
    public synchronized Link link(UUID uuid, String discord, String name, String discordName, Instant now,
            BooleanSupplier stillLive) throws SQLException, Revoked {
        Link link = new Link(uuid, discord, name, Instant.ofEpochMilli(now.toEpochMilli()),
                UUID.randomUUID().toString().replace("-", ""), discordName == null ? "" : discordName);
        bump(discord);
        boolean live = write(() -> {
            if (!query(LINK + "WHERE uuid=? OR discord=?", Store::link, uuid.toString(), discord).isEmpty())
                throw new IllegalStateException("Account already linked");
            update("INSERT INTO links VALUES(?,?,?,?,?,?)", uuid.toString(), discord, link.name(),
                    link.linkedAt().toEpochMilli(), link.version(), link.discordName());
            // The first version that used an identity is kept, so a relink is never a first link.
            update("INSERT OR IGNORE INTO link_history VALUES('minecraft',?,?)", uuid.toString(), link.version());
            update("INSERT OR IGNORE INTO link_history VALUES('discord',?,?)", discord, link.version());
            if (stillLive.getAsBoolean()) return true;
            db.rollback();
            return false;
        });
        if (!live) throw new Revoked();
        return link;
    }

    /** Removes the link only while it is still the same version. */
    public synchronized boolean unlink(Link target) throws SQLException {
        bump(target.discord());
        return write(() -> update("DELETE FROM links WHERE uuid=? AND version=?", target.uuid().toString(), target.version()) == 1);
    }

    /** Keyset page ordered by uuid text, strictly after the cursor ("" starts). */
    public synchronized List<Link> linksPage(String afterUuid, int limit) throws SQLException {
        return query(LINK + "WHERE uuid>? ORDER BY uuid LIMIT ?", Store::link, afterUuid, page(limit));
    }

    /** Generations change before each link or unlink of the id is written. */
    private void bump(String discord) { generations.put(discord, generation.incrementAndGet()); }

    public long rewardGeneration(String discord) { return generations.getOrDefault(discord, 0L); }

    public synchronized LinkSnapshot rewardSnapshot(String discord) throws SQLException {
        return new LinkSnapshot(byDiscord(discord), rewardGeneration(discord));
    }

    /** True when neither identity was used by an earlier link version. */
    public synchronized boolean firstRewardEligible(Link link) throws SQLException {
        return query("SELECT 1 FROM link_history WHERE ((kind='minecraft' AND identity=?) OR (kind='discord' AND identity=?)) AND version<>? LIMIT 1",
                r -> 1, link.uuid().toString(), link.discord(), link.version()).isEmpty();
    }

    // ---- Player language ----

    public synchronized Optional<String> language(UUID player) throws SQLException {
        return query("SELECT code FROM languages WHERE uuid=?", r -> r.getString(1), player.toString()).stream().findFirst();
    }

    /** "auto" clears the stored choice. */
    public synchronized void language(UUID player, String code) throws SQLException {
        if (!code.equals("auto") && !LANGUAGES.contains(code)) throw new IllegalArgumentException("Unknown language");
        write(() -> code.equals("auto")
                ? update("DELETE FROM languages WHERE uuid=?", player.toString())
                : update("INSERT INTO languages VALUES(?,?) ON CONFLICT(uuid) DO UPDATE SET code=excluded.code", player.toString(), code));
    }

    // ---- Panel and status card ----

    public synchronized Optional<Panel> panel() throws SQLException {
        return query("SELECT guild,channel,message FROM locations WHERE kind='panel'",
                r -> new Panel(r.getString(1), r.getString(2), r.getString(3))).stream().findFirst();
    }

    public synchronized void panel(Panel panel) throws SQLException { location("panel", panel.guild(), panel.channel(), panel.message()); }

    /** {channelId, messageId} of the status card. */
    public synchronized Optional<String[]> statusCard() throws SQLException {
        return query("SELECT channel,message FROM locations WHERE kind='status'",
                r -> new String[]{r.getString(1), r.getString(2)}).stream().findFirst();
    }

    public synchronized void statusCard(String channelId, String messageId) throws SQLException { location("status", "", channelId, messageId); }

    private void location(String kind, String guild, String channel, String message) throws SQLException {
        write(() -> update("INSERT INTO locations VALUES(?,?,?,?) ON CONFLICT(kind) DO UPDATE SET guild=excluded.guild,channel=excluded.channel,message=excluded.message",
                kind, guild, channel, message));
    }

    // ---- Console messages ----

    /**
     * Records a console message id; false when it was recorded before. Ids older than seven days
     * are dropped, long after a request expires (30 s).
     */
    public synchronized boolean accept(String messageId, Instant now) throws SQLException {
        return write(() -> {
            update("DELETE FROM console_messages WHERE accepted_at<?", now.minus(Duration.ofDays(7)).toEpochMilli());
            return update("INSERT OR IGNORE INTO console_messages(id,accepted_at) VALUES(?,?)", messageId, now.toEpochMilli()) == 1;
        });
    }

    public synchronized void result(String messageId, String result) throws SQLException {
        if (!RESULTS.contains(result)) throw new IllegalArgumentException("Unknown console result");
        write(() -> update("UPDATE console_messages SET result=? WHERE id=?", result, messageId));
    }

    // ---- Role sync ----

    /** Counts per state (QUEUED, PENDING, FAILED, SUCCESS, ABSENT) for one batch; 0 = periodic. */
    public synchronized Map<String, Long> roleCounts(String guild, long batch) throws SQLException {
        Map<String, Long> counts = new TreeMap<>();
        for (Object[] row : query("SELECT state,COUNT(*) FROM role_targets WHERE guild=? AND batch=? GROUP BY state",
                r -> new Object[]{r.getString(1), r.getLong(2)}, guild, batch)) counts.put((String) row[0], (Long) row[1]);
        return Map.copyOf(counts);
    }

    /** Every role id ever managed in the guild. */
    public synchronized Set<String> roleHistory(String guild) throws SQLException { return roles(guild, "history"); }

    /** The role set captured when the running cleanup started. */
    public synchronized Set<String> roleCleanupRoles(String guild) throws SQLException { return roles(guild, "cleanup"); }

    private Set<String> roles(String guild, String kind) throws SQLException {
        return Set.copyOf(query("SELECT role FROM role_sets WHERE guild=? AND kind=?", r -> r.getString(1), guild, kind));
    }

    public synchronized void roleRemember(String guild, Set<String> roleIds) throws SQLException {
        write(() -> { for (String role : new TreeSet<>(roleIds)) update("INSERT OR IGNORE INTO role_sets VALUES(?,'history',?)", guild, role); return null; });
    }

    /** Linked accounts plus unlinked known targets of the guild. */
    public synchronized long roleCleanupCount(String guild) throws SQLException {
        return query("SELECT (SELECT COUNT(*) FROM links)+(SELECT COUNT(*) FROM role_targets t WHERE t.guild=? AND NOT EXISTS(SELECT 1 FROM links l WHERE l.discord=t.discord))",
                r -> r.getLong(1), guild).get(0);
    }

    /** Replaces the guild's saved sweep; a cleanup also captures the role set it may remove. */
    public synchronized void roleSweepStart(String guild, boolean cleanup, long batch, Set<String> history) throws SQLException {
        write(() -> {
            update("INSERT OR REPLACE INTO role_sweeps VALUES(?,?,'','',0,?)", guild, cleanup ? 1 : 0, batch);
            if (cleanup) {
                update("DELETE FROM role_sets WHERE guild=? AND kind='cleanup'", guild);
                for (String role : new TreeSet<>(history)) update("INSERT INTO role_sets VALUES(?,'cleanup',?)", guild, role);
            }
            return null;
        });
    }

    public synchronized void roleSweepProgress(RoleSweep sweep) throws SQLException {
        write(() -> update("INSERT OR REPLACE INTO role_sweeps VALUES(?,?,?,?,?,?)", sweep.guild(), sweep.cleanup() ? 1 : 0,
                sweep.linkCursor(), sweep.targetCursor(), sweep.phase(), sweep.batch()));
    }

    public synchronized Optional<RoleSweep> roleSweep(String guild) throws SQLException {
        return query("SELECT guild,cleanup,link_cursor,target_cursor,phase,batch FROM role_sweeps WHERE guild=?",
                r -> new RoleSweep(r.getString(1), r.getInt(2) == 1, r.getString(3), r.getString(4), r.getInt(5), r.getLong(6)), guild)
                .stream().findFirst();
    }

    public synchronized void roleSweepDone(String guild, boolean cleanup) throws SQLException {
        write(() -> {
            update("DELETE FROM role_sweeps WHERE guild=? AND cleanup=?", guild, cleanup ? 1 : 0);
            if (cleanup) update("DELETE FROM role_sets WHERE guild=? AND kind='cleanup'", guild);
            return null;
        });
    }

    /**
     * Drops a saved cleanup sweep and its role set. Cleanup targets stay known but become regular
     * targets; unfinished ones are queued for a normal reconcile.
     */
    public synchronized void roleCancelCleanup(String guild) throws SQLException {
        write(() -> {
            update("DELETE FROM role_sweeps WHERE guild=? AND cleanup=1", guild);
            update("DELETE FROM role_sets WHERE guild=? AND kind='cleanup'", guild);
            update("UPDATE role_targets SET cleanup=0,batch=0,revision=revision+1,state=CASE WHEN state IN ('QUEUED','PENDING','FAILED') THEN 'QUEUED' ELSE state END WHERE guild=? AND cleanup=1", guild);
            return null;
        });
    }

    /** Upserts the target as QUEUED; the new revision invalidates any copy in flight. */
    public synchronized void roleQueue(String guild, String discord, Instant dueAt, boolean cleanup, long batch) throws SQLException {
        write(() -> update("INSERT INTO role_targets VALUES(?,?,'QUEUED',?,1,?,?,1) ON CONFLICT(guild,discord) DO UPDATE SET state='QUEUED',due_at=excluded.due_at,scheduled=1,cleanup=excluded.cleanup,batch=excluded.batch,revision=revision+1",
                guild, discord, millis(dueAt), cleanup ? 1 : 0, batch));
    }

    public synchronized List<RoleTarget> roleTargetsPage(String guild, String afterDiscord, int limit) throws SQLException {
        return query(TARGET + "WHERE guild=? AND discord>? ORDER BY discord LIMIT ?", Store::target, guild, afterDiscord, page(limit));
    }

    /** The next due target of the kind that matches the mode: cleanup only while sync is disabled. */
    public synchronized Optional<RoleTarget> roleNext(Instant now, boolean enabled, String guild) throws SQLException {
        return query(TARGET + "WHERE guild=? AND cleanup=? AND (state='QUEUED' OR scheduled=1 AND due_at<=?) ORDER BY due_at,discord LIMIT 1",
                Store::target, guild, enabled ? 0 : 1, millis(now)).stream().findFirst();
    }

    /**
     * Stores the outcome if the row is still the one handed out. scheduled makes it due again at
     * at; otherwise at is only the finish time.
     */
    public synchronized void roleFinish(RoleTarget target, String state, Instant at, boolean scheduled) throws SQLException {
        if (!FINISHED.contains(state)) throw new IllegalArgumentException("Unknown role target state");
        write(() -> update("UPDATE role_targets SET state=?,due_at=?,scheduled=?,revision=revision+1 WHERE guild=? AND discord=? AND revision=?",
                state, millis(at), scheduled ? 1 : 0, target.guild(), target.discord(), target.revision()));
    }

    public synchronized boolean roleCurrent(RoleTarget target) throws SQLException {
        return !query("SELECT 1 FROM role_targets WHERE guild=? AND discord=? AND revision=?", r -> 1,
                target.guild(), target.discord(), target.revision()).isEmpty();
    }

    @Override public synchronized void close() throws SQLException { writable = false; db.close(); }
}
