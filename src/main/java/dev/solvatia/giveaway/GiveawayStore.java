/*
 * Keeps giveaways, their entries and their winners in one SQLite file. The constructor checks the
 * file's integrity and schema version and then creates any missing tables. After that, each public
 * method is synchronized, so all calls run one at a time on the single connection. A giveaway goes
 * from DRAFT (create) to ACTIVE (activate), then to DRAWN (commitDraw) or CANCELLED (cancel), and
 * is finally flagged as announced. Multi-step changes run inside transaction, so their checks and
 * writes commit together or roll back together.
 */
package dev.solvatia.giveaway;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class GiveawayStore implements AutoCloseable {
    /**
     * Single connection shared by every method; the synchronized methods keep callers from
     * interleaving on it, including inside transactions.
     */
    private final Connection db;

    /**
     * Mirrors one giveaways row. state holds DRAFT, ACTIVE, DRAWN or CANCELLED, and endsAt is in
     * milliseconds.
     */
    public record Giveaway(String id, String guild, String channel, String message,
                           String prize, int winnerCount, long endsAt, String state,
                           boolean requireLinked, Set<String> roles, boolean announced) {
    }
    public record Winner(String discord, String name) {}
    /**
     * Outcome of enter: added, already present, not open, or at the 10,000-entry cap.
     */
    public enum Entry { JOINED, ALREADY, CLOSED, FULL }

    /**
     * Lets transaction bodies throw SQLException, which Supplier cannot.
     */
    private interface SqlCall<T> {
        T call() throws SQLException;
    }

    public GiveawayStore(Path path) throws Exception {
        Files.createDirectories(path.toAbsolutePath().getParent());
        db = DriverManager.getConnection("jdbc:sqlite:" + path.toAbsolutePath());
        try (var s = db.createStatement()) {
            // Waits up to 5000 ms for a lock held by another connection before failing.
            s.execute("PRAGMA busy_timeout=5000");
            // Refuses to open the file unless quick_check's first row is exactly "ok".
            try (var r = s.executeQuery("PRAGMA quick_check")) {
                if (!r.next() || !r.getString(1).equals("ok")) throw new SQLException("Invalid giveaway integrity");
            }
            var version = 0;
            try (var r = s.executeQuery("PRAGMA user_version")) { if (r.next()) version = r.getInt(1); else version = -1; }
            var names = new HashSet<String>();
            try (var r = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) {
                while (r.next()) names.add(r.getString(1));
            }
            // && binds tighter than ||, so only two layouts pass: no tables with version 0 (a
            // fresh file), or exactly the three giveaway tables with version 1. For example,
            // version 1 with no tables, or an extra table, is rejected.
            if (version < 0 || version > 1 || names.isEmpty() && version != 0 || !names.isEmpty()
                    && version != 1 || !names.isEmpty() && !names.equals(Set.of("giveaways", "entries", "winners")))
                throw new SQLException("Unsupported giveaway schema");
            // Existing tables must match the expected columns and key positions exactly, because
            // CREATE TABLE IF NOT EXISTS below would not change a table that differs.
            if (!names.isEmpty()) {
                validateTable(s, "giveaways", Set.of("id", "guild", "channel", "message", "prize", "winner_count",
                        "ends_at", "state", "require_linked", "roles", "announced"), Map.of("id", 1));
                validateTable(s, "entries", Set.of("giveaway", "discord"), Map.of("giveaway", 1, "discord", 2));
                validateTable(s, "winners", Set.of("giveaway", "position", "discord", "name"), Map.of("giveaway", 1, "position", 2));
            }
            // Enforces the REFERENCES clauses, so entries and winners can only point at an
            // existing giveaway id.
            s.execute("PRAGMA foreign_keys=ON");
            s.execute("PRAGMA journal_mode=WAL");
            // Tables, index and version stamp are created in one transaction, so a failure leaves
            // the file as it was.
            db.setAutoCommit(false);
            s.execute("CREATE TABLE IF NOT EXISTS giveaways(id TEXT PRIMARY KEY,guild TEXT NOT NULL,channel TEXT NOT NULL,"
                    + "message TEXT NOT NULL DEFAULT '',prize TEXT NOT NULL,winner_count INTEGER NOT NULL,"
                    + "ends_at INTEGER NOT NULL,state TEXT NOT NULL,require_linked INTEGER NOT NULL,"
                    + "roles TEXT NOT NULL,announced INTEGER NOT NULL DEFAULT 0)");
            s.execute("CREATE TABLE IF NOT EXISTS entries(giveaway TEXT NOT NULL REFERENCES giveaways(id),"
                    + "discord TEXT NOT NULL,PRIMARY KEY(giveaway,discord))");
            s.execute("CREATE TABLE IF NOT EXISTS winners(giveaway TEXT NOT NULL REFERENCES giveaways(id),"
                    + "position INTEGER NOT NULL,discord TEXT NOT NULL,name TEXT NOT NULL,"
                    + "PRIMARY KEY(giveaway,position),UNIQUE(giveaway,discord))");
            s.execute("CREATE INDEX IF NOT EXISTS giveaway_pending_scope ON giveaways(guild,channel,id)");
            // Marks the layout as version 1, which the check above requires on the next open.
            s.execute("PRAGMA user_version=1");
            db.commit();
            db.setAutoCommit(true);
        } catch (Exception e) {
            // Rolls back only if the failure came after autocommit was turned off; a rollback
            // error is attached to the original exception, which is rethrown after closing.
            try { if (!db.getAutoCommit()) db.rollback(); } catch (SQLException rollback) { e.addSuppressed(rollback); }
            db.close();
            throw e;
        }
    }

    /**
     * Compares a table's column names and its primary key against what is expected. pk is the
     * column's 1-based place in the key, so a key with its columns in the wrong order also fails.
     */
    private static void validateTable(Statement statement, String table, Set<String> columns, Map<String, Integer> primary) throws SQLException {
        var actual = new HashSet<String>();
        var key = new HashMap<String, Integer>();
        try (var r = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (r.next()) {
                actual.add(r.getString("name"));
                if (r.getInt("pk") > 0) key.put(r.getString("name"), r.getInt("pk"));
            }
        }
        if (!actual.equals(columns) || !key.equals(primary)) throw new SQLException("Invalid giveaway table schema");
    }

    /**
     * Accepts 60 to 2,592,000 seconds (30 days) and 1 to 20 winners. The prize must be non-blank,
     * at most 200 chars, and free of ISO control characters. Any violation throws
     * IllegalArgumentException.
     */
    public static void validate(long seconds, int winners, String prize) {
        if (seconds < 60 || seconds > 2_592_000 || winners < 1 || winners > 20 || prize == null
                || prize.isBlank() || prize.length() > 200 || prize.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("Invalid giveaway duration, winner count or prize");
    }

    public synchronized Giveaway create(String guild, String channel, long seconds, int winners, String prize,
                                        boolean requireLinked, Set<String> roles, long now) throws SQLException {
        validate(seconds, winners, prize);
        // UUID without dashes: 32 hex characters.
        var id = UUID.randomUUID().toString().replace("-", "");
        transaction(() -> {
            try (var s = db.createStatement();
                 var r = s.executeQuery("SELECT count(*) FROM giveaways WHERE state IN ('DRAFT','ACTIVE')")) {
                // The count covers DRAFT and ACTIVE giveaways in every guild. It runs in the same
                // transaction as the insert, so the 20-giveaway limit is checked against what is
                // committed.
                if (r.next() && r.getInt(1) >= 20) throw new SQLException("Giveaway capacity reached");
            }
            try (var s = db.prepareStatement("INSERT INTO giveaways(id,guild,channel,prize,winner_count,"
                    + "ends_at,state,require_linked,roles) VALUES(?,?,?,?,?,?,'DRAFT',?,?)")) {
                s.setString(1, id); s.setString(2, guild); s.setString(3, channel); s.setString(4, prize);
                // End time in milliseconds: now 1,000,000 with 60 seconds gives 1,060,000.
                // addExact throws ArithmeticException on overflow, which transaction rolls back.
                s.setInt(5, winners); s.setLong(6, Math.addExact(now, seconds * 1000)); s.setBoolean(7, requireLinked);
                // Roles are stored sorted and comma-joined. TreeSet removes duplicates, so Set.of
                // in row never sees a repeated element, which would make it throw.
                s.setString(8, String.join(",", new TreeSet<>(roles)));
                s.executeUpdate();
            }
            return null;
        });
        // Reads the committed row back, so the caller gets the stored defaults, such as an empty
        // message and announced false.
        return find(id).orElseThrow();
    }

    public synchronized Optional<Giveaway> find(String id) throws SQLException {
        try (var s = db.prepareStatement("SELECT * FROM giveaways WHERE id=?")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) { return r.next() ? Optional.of(row(r)) : Optional.empty(); }
        }
    }
    private Giveaway row(ResultSet r) throws SQLException {
        // An empty roles string maps to an empty set; splitting it would give one empty-string
        // role.
        var roles = r.getString("roles");
        return new Giveaway(r.getString("id"), r.getString("guild"), r.getString("channel"),
                r.getString("message"), r.getString("prize"), r.getInt("winner_count"), r.getLong("ends_at"),
                r.getString("state"), r.getBoolean("require_linked"), roles.isEmpty() ? Set.of() : Set.of(roles.split(",")),
                r.getBoolean("announced"));
    }

    public synchronized List<Giveaway> pending() throws SQLException {
        // ACTIVE giveaways come first, then DRAWN or CANCELLED ones not yet announced, each group
        // by earliest end. At most 60 rows are returned.
        return query("SELECT * FROM giveaways WHERE state='ACTIVE' OR (state IN ('DRAWN','CANCELLED') AND announced=0) "
                + "ORDER BY CASE WHEN state='ACTIVE' THEN 0 ELSE 1 END, ends_at LIMIT 60");
    }

    public synchronized List<Giveaway> pending(String guild, String channel) throws SQLException { return pending(guild, channel, ""); }

    /**
     * Keyset paging in id order within one channel: pass the last id of the previous page as after
     * to get the next up-to-60 rows of the same kind as pending().
     */
    public synchronized List<Giveaway> pending(String guild, String channel, String after) throws SQLException {
        var result = new ArrayList<Giveaway>();
        try (var s = db.prepareStatement("SELECT * FROM giveaways WHERE guild=? AND channel=? AND id>? AND "
                + "(state='ACTIVE' OR (state IN ('DRAWN','CANCELLED') AND announced=0)) "
                + "ORDER BY id LIMIT 60")) {
            s.setString(1, guild); s.setString(2, channel); s.setString(3, after);
            try (var r = s.executeQuery()) { while (r.next()) result.add(row(r)); }
        }
        return List.copyOf(result);
    }

    public synchronized List<Giveaway> list() throws SQLException {
        // DRAFT and ACTIVE come first, then the rest; within each group the newest insert comes
        // first. At most 100 rows are returned.
        return query("SELECT * FROM giveaways ORDER BY CASE WHEN state IN ('DRAFT','ACTIVE') THEN 0 ELSE 1 END,"
                + "rowid DESC LIMIT 100");
    }

    private List<Giveaway> query(String sql) throws SQLException {
        var result = new ArrayList<Giveaway>();
        try (var s = db.createStatement(); var r = s.executeQuery(sql)) { while (r.next()) result.add(row(r)); }
        return List.copyOf(result);
    }

    /**
     * Moves only a DRAFT to ACTIVE and records its message id. It returns false if the giveaway
     * was cancelled or already activated.
     */
    public synchronized boolean activate(String id, String message) throws SQLException {
        try (var s = db.prepareStatement("UPDATE giveaways SET message=?,state='ACTIVE' WHERE id=? AND state='DRAFT'")) {
            s.setString(1, message); s.setString(2, id); return s.executeUpdate() == 1;
        }
    }

    public synchronized boolean end(String id, long now) throws SQLException {
        // Leaves the state ACTIVE and only brings the deadline forward: ends_at 5000 with now 3000
        // becomes 3000, while with now 7000 it stays 5000. The draw itself is done by commitDraw.
        try (var s = db.prepareStatement("UPDATE giveaways SET ends_at=MIN(ends_at,?) WHERE id=? AND state='ACTIVE'")) {
            s.setLong(1, now); s.setString(2, id); return s.executeUpdate() == 1;
        }
    }

    public synchronized boolean cancel(String id) throws SQLException {
        // Cancels from DRAFT or ACTIVE only; existing entries stay in place.
        try (var s = db.prepareStatement("UPDATE giveaways SET state='CANCELLED' WHERE id=? AND state IN ('DRAFT','ACTIVE')")) {
            s.setString(1, id); return s.executeUpdate() == 1;
        }
    }

    /**
     * The checks run in order (open, already entered, full) and then the insert, all in one
     * transaction, so two racing entrants cannot push the count past 10,000.
     */
    public synchronized Entry enter(String id, String actor, long now) throws SQLException {
        return transaction(() -> {
            var giveaway = find(id);
            // The deadline is exclusive: with endsAt equal to now the giveaway is already closed.
            if (giveaway.isEmpty() || !giveaway.get().state().equals("ACTIVE") || giveaway.get().endsAt() <= now) return Entry.CLOSED;
            try (var s = db.prepareStatement("SELECT 1 FROM entries WHERE giveaway=? AND discord=?")) {
                s.setString(1, id); s.setString(2, actor);
                try (var r = s.executeQuery()) { if (r.next()) return Entry.ALREADY; }
            }
            try (var s = db.prepareStatement("SELECT count(*) FROM entries WHERE giveaway=?")) {
                s.setString(1, id);
                try (var r = s.executeQuery()) { if (r.next() && r.getInt(1) >= 10_000) return Entry.FULL; }
            }
            try (var s = db.prepareStatement("INSERT INTO entries VALUES(?,?)")) {
                s.setString(1, id); s.setString(2, actor); s.executeUpdate();
            }
            return Entry.JOINED;
        });
    }

    public synchronized boolean entered(String id, String actor) throws SQLException {
        try (var s = db.prepareStatement("SELECT 1 FROM entries WHERE giveaway=? AND discord=?")) {
            s.setString(1, id); s.setString(2, actor);
            try (var r = s.executeQuery()) { return r.next(); }
        }
    }

    public synchronized boolean leave(String id, String actor, long now) throws SQLException {
        // Deletes only while the giveaway is ACTIVE and before its deadline; id is bound twice,
        // once for each table.
        try (var s = db.prepareStatement("DELETE FROM entries WHERE giveaway=? AND discord=? AND EXISTS "
                + "(SELECT 1 FROM giveaways WHERE id=? AND state='ACTIVE' AND ends_at>?)")) {
            s.setString(1, id); s.setString(2, actor); s.setString(3, id); s.setLong(4, now);
            return s.executeUpdate() == 1;
        }
    }

    public synchronized List<String> entrants(String id) throws SQLException {
        var result = new ArrayList<String>();
        // Sorting by discord id gives a fixed order before shuffling. The 10,000 limit matches the
        // entry cap in enter.
        try (var s = db.prepareStatement("SELECT discord FROM entries WHERE giveaway=? ORDER BY discord LIMIT 10000")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) { while (r.next()) result.add(r.getString(1)); }
        }
        return List.copyOf(result);
    }

    /**
     * Returns false if the giveaway is no longer ACTIVE, so it is drawn at most once. Fewer
     * winners than winnerCount are allowed, more throw. An unknown id throws
     * NoSuchElementException, and a repeated winner breaks UNIQUE(giveaway,discord); either
     * failure rolls back the state change too.
     */
    public synchronized boolean commitDraw(String id, List<Winner> winners) throws SQLException {
        return transaction(() -> {
            var giveaway = find(id).orElseThrow();
            if (!giveaway.state().equals("ACTIVE")) return false;
            if (winners.size() > giveaway.winnerCount()) throw new SQLException("Too many giveaway winners");
            // The WHERE clause repeats the ACTIVE check, so the update count confirms the state
            // change.
            try (var s = db.prepareStatement("UPDATE giveaways SET state='DRAWN' WHERE id=? AND state='ACTIVE'")) {
                s.setString(1, id);
                if (s.executeUpdate() != 1) return false;
            }
            try (var s = db.prepareStatement("INSERT INTO winners VALUES(?,?,?,?)")) {
                for (var i = 0; i < winners.size(); i++) {
                    var winner = winners.get(i);
                    // Position is the list index, which winners() uses to return the same order.
                    s.setString(1, id); s.setInt(2, i); s.setString(3, winner.discord()); s.setString(4, winner.name());
                    s.addBatch();
                }
                s.executeBatch();
            }
            return true;
        });
    }

    public synchronized List<Winner> winners(String id) throws SQLException {
        var result = new ArrayList<Winner>();
        try (var s = db.prepareStatement("SELECT discord,name FROM winners WHERE giveaway=? ORDER BY position")) {
            s.setString(1, id);
            try (var r = s.executeQuery()) { while (r.next()) result.add(new Winner(r.getString(1), r.getString(2))); }
        }
        return List.copyOf(result);
    }

    /**
     * Applies only to finished giveaways; once flagged, a giveaway leaves both pending queries.
     */
    public synchronized void announced(String id) throws SQLException {
        try (var s = db.prepareStatement("UPDATE giveaways SET announced=1 WHERE id=? AND state IN ('DRAWN','CANCELLED')")) {
            s.setString(1, id); s.executeUpdate();
        }
    }

    /**
     * Turns autocommit off for the call and commits its result. On SQLException or
     * RuntimeException it rolls back and rethrows, and autocommit is restored in every case.
     */
    private <T> T transaction(SqlCall<T> call) throws SQLException {
        db.setAutoCommit(false);
        try { var result = call.call(); db.commit(); return result; }
        catch (SQLException | RuntimeException e) { db.rollback(); throw e; }
        finally { db.setAutoCommit(true); }
    }

    /**
     * Synchronized, so it waits until any running call has finished.
     */
    @Override public synchronized void close() throws SQLException { db.close(); }
}
