/*
 * Keeps boost reward receipts in SQLite over a single JDBC connection. The constructor validates
 * an existing schema or creates one, then marks any grant or removal left CLAIMED by an earlier
 * run as UNKNOWN. claim inserts a receipt after a cooldown check in one transaction. claimRemoval
 * and finish move status and removal through compare-and-set updates: NONE to CLAIMED, then to
 * DISPATCHED or UNKNOWN. Public methods synchronize on the instance because they share the
 * connection and its auto-commit mode. Any mutation error clears writable permanently, and from
 * then on claim, claimRemoval and finish throw.
 */
package dev.solvatia.boost;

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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Durable fixed-table, bounded-page receipt authority for optional boost rewards. */
public final class BoostStore implements AutoCloseable {
    /**
     * period is the boost start and forms the key with guild and discord; status tracks the grant,
     * and removal tracks its removal.
     */
    public record Receipt(String guild, String discord, Instant period, UUID uuid, String name,
                          Instant claimedAt, String status, String removal) {}
    private final Connection db;
    /**
     * Volatile because BoostBridge.healthy reads it without this object's lock.
     */
    private volatile boolean writable = true;

    public BoostStore(Path file) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent()); Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        // Roll back and close the connection if any initialisation step fails.
        try (Statement statement = db.createStatement()) {
            // Waits up to 3000 ms on a locked database before failing.
            statement.execute("PRAGMA busy_timeout=3000");
            // Proceeds only when the first row of the check is exactly "ok".
            try (ResultSet quick = statement.executeQuery("PRAGMA quick_check")) {
                if (!quick.next() || !"ok".equals(quick.getString(1))) throw new SQLException("Boost database integrity check failed");
            }
            Set<String> tables = new HashSet<>();
            try (ResultSet rows = statement.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'"))
                { while (rows.next()) tables.add(rows.getString(1)); }
            // An existing database must have both tables, exactly one version row equal to 1,
            // every column, the expected key and only known states. A database with no user tables
            // is created instead.
            if (!tables.isEmpty()) {
                if (!tables.containsAll(Set.of("schema_version", "boost_receipts"))) throw new SQLException("Invalid boost database schema");
                try (ResultSet rows = statement.executeQuery("SELECT version FROM schema_version")) {
                    if (!rows.next() || rows.getInt(1) != 1 || rows.next()) throw new SQLException("Unsupported boost database schema");
                }
                Set<String> columns = new HashSet<>(); Map<String,Integer> key = new HashMap<>();
                try (ResultSet rows = statement.executeQuery("PRAGMA table_info(boost_receipts)")) {
                    while (rows.next()) { columns.add(rows.getString("name")); if (rows.getInt("pk") > 0) key.put(rows.getString("name"), rows.getInt("pk")); }
                }
                if (!columns.containsAll(Set.of("guild","discord","period","uuid","name","claimed_at","status","removal"))) throw new SQLException("Invalid boost database schema");
                // pk gives each column's position in the primary key, so this demands exactly
                // (guild, discord, period), the key that INSERT OR IGNORE in claim relies on.
                if (!key.equals(Map.of("guild",1,"discord",2,"period",3))) throw new SQLException("Invalid boost receipt uniqueness constraint");
                try (ResultSet rows = statement.executeQuery("SELECT 1 FROM boost_receipts WHERE status NOT IN ('CLAIMED','DISPATCHED','UNKNOWN') OR removal NOT IN ('NONE','CLAIMED','DISPATCHED','UNKNOWN') LIMIT 1"))
                    { if (rows.next()) throw new SQLException("Invalid boost receipt state"); }
            }
            // Auto-commit is turned off so schema creation and the recovery updates commit
            // together.
            statement.execute("PRAGMA journal_mode=WAL"); statement.execute("PRAGMA synchronous=FULL"); db.setAutoCommit(false);
            if (tables.isEmpty()) {
                statement.execute("CREATE TABLE schema_version(version INTEGER NOT NULL)"); statement.execute("INSERT INTO schema_version VALUES(1)");
                statement.execute("CREATE TABLE boost_receipts(guild TEXT NOT NULL,discord TEXT NOT NULL,period TEXT NOT NULL,uuid TEXT NOT NULL,name TEXT NOT NULL,claimed_at INTEGER NOT NULL,status TEXT NOT NULL CHECK(status IN ('CLAIMED','DISPATCHED','UNKNOWN')),removal TEXT NOT NULL CHECK(removal IN ('NONE','CLAIMED','DISPATCHED','UNKNOWN')),PRIMARY KEY(guild,discord,period))");
                statement.execute("CREATE INDEX boost_cooldown ON boost_receipts(guild,discord,claimed_at)");
            }
            // A CLAIMED state left from an earlier run means its dispatch outcome was never
            // recorded, so it becomes UNKNOWN and is never retried.
            statement.execute("UPDATE boost_receipts SET status='UNKNOWN' WHERE status='CLAIMED'");
            statement.execute("UPDATE boost_receipts SET removal='UNKNOWN' WHERE removal='CLAIMED'"); db.commit(); db.setAutoCommit(true);
        } catch (Exception exception) {
            // Rolls back only if a transaction was open, then closes the connection and rethrows
            // the original error.
            try { if (!db.getAutoCommit()) db.rollback(); } catch (SQLException rollback) { exception.addSuppressed(rollback); }
            db.close(); throw exception;
        }
    }

    /** False after a mutation error or after close. */
    public boolean writable() { return writable; }
    private void requireWrite() throws SQLException { if (!writable) throw new SQLException("Boost receipt mutations unavailable"); }

    public synchronized boolean claim(String guild, String discord, Instant period, UUID uuid, String name, Instant now, int cooldownHours) throws SQLException {
        requireWrite();
        // 168 hours is seven days.
        if (cooldownHours < 168) throw new IllegalArgumentException("Boost cooldown cannot be shorter than seven days");
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid linked Minecraft name");
        db.setAutoCommit(false);
        try {
            try (PreparedStatement cooldown = db.prepareStatement("SELECT MAX(claimed_at) FROM boost_receipts WHERE guild=? AND discord=?")) {
                cooldown.setString(1, guild); cooldown.setString(2, discord);
                // MAX returns one NULL row when no receipts exist, which wasNull allows. Example
                // with 168 hours: a claim 100 hours after the latest is refused; one at 168 hours
                // passes.
                try (ResultSet rows = cooldown.executeQuery()) { if (rows.next()) { long latest = rows.getLong(1); if (!rows.wasNull() && now.toEpochMilli() - latest < Duration.ofHours(cooldownHours).toMillis()) { db.rollback(); return false; } } }
            }
            int inserted;
            // An existing row for this guild, id and period inserts nothing, so the method commits
            // and returns false.
            try (PreparedStatement insert = db.prepareStatement("INSERT OR IGNORE INTO boost_receipts VALUES(?,?,?,?,?,?,'CLAIMED','NONE')")) {
                insert.setString(1, guild); insert.setString(2, discord); insert.setString(3, period.toString());
                insert.setString(4, uuid.toString()); insert.setString(5, name); insert.setLong(6, now.toEpochMilli()); inserted = insert.executeUpdate();
            }
            db.commit(); return inserted == 1;
        } catch (SQLException exception) { writable = false; try { db.rollback(); } catch (SQLException rollback) { exception.addSuppressed(rollback); } throw exception; }
        finally { try { db.setAutoCommit(true); } catch (SQLException restore) { writable = false; throw restore; } }
    }

    public synchronized List<Receipt> receipts(String guild, String discord) throws SQLException { return readReceipts(guild, discord, false); }
    public synchronized List<Receipt> pendingRemoval(String guild, String discord) throws SQLException { return readReceipts(guild, discord, true); }

    private List<Receipt> readReceipts(String guild, String discord, boolean pending) throws SQLException {
        List<Receipt> result = new ArrayList<>();
        // Returns at most 20 rows, oldest claim first; with pending, only receipts whose removal
        // is still NONE.
        String sql = "SELECT * FROM boost_receipts WHERE guild=? AND discord=?" + (pending ? " AND removal='NONE'" : "") + " ORDER BY claimed_at LIMIT 20";
        try (PreparedStatement query = db.prepareStatement(sql)) {
            query.setString(1, guild); query.setString(2, discord);
            try (ResultSet rows = query.executeQuery()) { while (rows.next()) result.add(new Receipt(rows.getString("guild"), rows.getString("discord"), Instant.parse(rows.getString("period")), UUID.fromString(rows.getString("uuid")), rows.getString("name"), Instant.ofEpochMilli(rows.getLong("claimed_at")), rows.getString("status"), rows.getString("removal"))); }
        }
        return List.copyOf(result);
    }

    /**
     * True only when this call moved removal from NONE to CLAIMED.
     */
    public synchronized boolean claimRemoval(Receipt receipt) throws SQLException { return update(receipt, "removal", "CLAIMED", "NONE") == 1; }

    /**
     * Moves status or removal from CLAIMED to DISPATCHED or UNKNOWN; a row not in CLAIMED is left
     * unchanged.
     */
    public synchronized void finish(Receipt receipt, boolean removal, boolean delivered) throws SQLException { update(receipt, removal ? "removal" : "status", delivered ? "DISPATCHED" : "UNKNOWN", "CLAIMED"); }

    private int update(Receipt r, String column, String value, String expected) throws SQLException {
        requireWrite();
        // The column name is concatenated into the SQL; callers in this class pass only "status"
        // or "removal", and every value is bound.
        try (PreparedStatement statement = db.prepareStatement("UPDATE boost_receipts SET "+column+"=? WHERE guild=? AND discord=? AND period=? AND "+column+"=?")) {
            statement.setString(1, value); statement.setString(2, r.guild()); statement.setString(3, r.discord()); statement.setString(4, r.period().toString()); statement.setString(5, expected); return statement.executeUpdate();
        } catch (SQLException exception) { writable = false; throw exception; }
    }
    public synchronized List<String> discordAfter(String guild, String after, int limit) throws SQLException {
        // Pages are limited to 1–20 rows.
        if (limit < 1 || limit > 20) throw new IllegalArgumentException("Boost page exceeds bound");
        List<String> result = new ArrayList<>();
        // Keyset paging: after is the last id of the previous page and is excluded; ordering by
        // discord keeps pages stable.
        try (PreparedStatement statement = db.prepareStatement("SELECT DISTINCT discord FROM boost_receipts WHERE guild=? AND discord>? ORDER BY discord LIMIT ?")) {
            statement.setString(1, guild); statement.setString(2, after); statement.setInt(3, limit);
            try (ResultSet rows = statement.executeQuery()) { while (rows.next()) result.add(rows.getString(1)); }
        }
        return List.copyOf(result);
    }
    public synchronized Map<String,Integer> statusCounts() throws SQLException {
        Map<String,Integer> result = new TreeMap<>();
        // Counts receipts per grant status.
        try (Statement statement = db.createStatement(); ResultSet rows = statement.executeQuery("SELECT status,COUNT(*) FROM boost_receipts GROUP BY status")) { while (rows.next()) result.put(rows.getString(1), rows.getInt(2)); }
        return Map.copyOf(result);
    }
    /**
     * writable is cleared before closing, so later mutations fail with the store's own error.
     */
    @Override public synchronized void close() throws SQLException { writable = false; db.close(); }
}
