/*
 * Keeps a SQLite record of which Minecraft UUIDs and Discord IDs have been seen, and of each
 * reward receipt. The constructor checks integrity, validates or creates the schema and turns
 * leftover CLAIMED receipts into UNKNOWN. claim records both identities and may insert a CLAIMED
 * receipt in one transaction, and finish then moves that receipt to DISPATCHED or UNKNOWN.
 * eligible, claim, finish, status and close are synchronized over the one connection. A failed
 * mutation sets writable false, after which claim and finish refuse.
 */
package dev.solvatia.reward;

import dev.solvatia.storage.Store;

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
import java.util.Set;
import java.util.UUID;

public final class LinkRewardStore implements AutoCloseable {
    private final Connection db;
    private volatile boolean writable = true;

    public LinkRewardStore(Path file) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try (Statement s = db.createStatement()) {
            s.execute("PRAGMA busy_timeout=3000");
            try (ResultSet result = s.executeQuery("PRAGMA quick_check")) {
                // quick_check returns a single row reading ok on a sound database; any other
                // answer aborts opening.
                if (!result.next() || !"ok".equals(result.getString(1)))
                    throw new SQLException("Link reward integrity check failed");
            }
            Set<String> tables = new HashSet<>();
            try (ResultSet result = s.executeQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) {
                while (result.next()) tables.add(result.getString(1));
            }
            // A database with no tables is treated as new; otherwise it must hold exactly these
            // three tables at schema version 1.
            if (!tables.isEmpty()) {
                if (!tables.equals(Set.of("schema_version", "seen_identities", "link_receipts")))
                    throw new SQLException("Invalid link reward schema");
                try (ResultSet result = s.executeQuery("SELECT version FROM schema_version")) {
                    if (!result.next() || result.getInt(1) != 1 || result.next())
                        throw new SQLException("Unsupported link reward schema");
                }
                // The pk value gives a column's position in the primary key, so seen_identities
                // must be keyed on kind then identity, in that order.
                validateKey(s, "seen_identities", Map.of("kind", 1, "identity", 2));
                validateKey(s, "link_receipts", Map.of("uuid", 1));
                boolean uniqueDiscord = false;
                List<String> uniqueIndexes = new ArrayList<>();
                try (ResultSet result = s.executeQuery("PRAGMA index_list(link_receipts)")) {
                    while (result.next()) if (result.getInt("unique") == 1) uniqueIndexes.add(result.getString("name"));
                }
                // Only a unique index over exactly the discord column counts; a composite unique
                // index such as discord plus uuid does not satisfy the check.
                for (String index : uniqueIndexes) {
                    List<String> columns = new ArrayList<>();
                    try (ResultSet result = s.executeQuery("PRAGMA index_info('" + index.replace("'", "''") + "')")) {
                        while (result.next()) columns.add(result.getString("name"));
                    }
                    if (columns.equals(List.of("discord"))) uniqueDiscord = true;
                }
                if (!uniqueDiscord) throw new SQLException("Missing Discord reward uniqueness constraint");
                try (ResultSet result = s.executeQuery("SELECT 1 FROM link_receipts WHERE status NOT IN ('CLAIMED','DISPATCHED','UNKNOWN') LIMIT 1")) {
                    if (result.next()) throw new SQLException("Invalid link reward state");
                }
            }
            s.execute("PRAGMA journal_mode=WAL");
            s.execute("PRAGMA synchronous=FULL");
            // Table creation and the CLAIMED-to-UNKNOWN sweep commit together, so a failure rolls
            // both back.
            db.setAutoCommit(false);
            try {
                if (tables.isEmpty()) {
                    s.execute("CREATE TABLE schema_version(version INTEGER NOT NULL)");
                    s.execute("INSERT INTO schema_version VALUES(1)");
                    s.execute("CREATE TABLE seen_identities(kind TEXT NOT NULL CHECK(kind IN ('minecraft','discord')),identity TEXT NOT NULL,PRIMARY KEY(kind,identity))");
                    s.execute("CREATE TABLE link_receipts(uuid TEXT PRIMARY KEY NOT NULL,discord TEXT UNIQUE NOT NULL,link_version TEXT NOT NULL,claimed_at INTEGER NOT NULL,status TEXT NOT NULL CHECK(status IN ('CLAIMED','DISPATCHED','UNKNOWN')))");
                }
                // Claims left open by a previous run are marked uncertain and never replayed.
                s.execute("UPDATE link_receipts SET status='UNKNOWN' WHERE status='CLAIMED'");
                db.commit();
                db.setAutoCommit(true);
            } catch (Exception error) {
                try { db.rollback(); } catch (SQLException suppressed) { error.addSuppressed(suppressed); }
                throw error;
            }
        } catch (Exception error) {
            // Any failure closes the connection before rethrowing, so a rejected file is not left
            // open.
            db.close(); throw error;
        }
    }

    private static void validateKey(Statement s, String table, Map<String, Integer> expected)
            throws SQLException {
        Map<String, Integer> actual = new HashMap<>();
        try (ResultSet result = s.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (result.next()) if (result.getInt("pk") > 0) actual.put(result.getString("name"), result.getInt("pk"));
        }
        if (!actual.equals(expected)) throw new SQLException("Invalid link reward identity key");
    }

    /**
     * Pages through existing links 20 at a time, keyed by the last UUID read, and records them as
     * seen without receipts. For example, 45 links arrive as pages of 20, 20 and 5, stopping at
     * the short page; exactly 40 links end after an empty third page.
     */
    public void seedExisting(Store source) throws SQLException {
        String after = "";
        while (true) {
            List<Store.Link> page = source.linksPage(after, 20);
            for (Store.Link link : page) claim(link, false);
            if (page.size() < 20) return;
            after = page.get(page.size() - 1).uuid().toString();
        }
    }

    public boolean writable() { return writable; }

    /**
     * True only when neither the UUID nor the Discord ID has been seen; claim calls it inside its
     * own transaction, which the reentrant monitor allows.
     */
    public synchronized boolean eligible(Store.Link link) throws SQLException {
        try (PreparedStatement p = db.prepareStatement("SELECT 1 FROM seen_identities WHERE (kind='minecraft' AND identity=?) OR (kind='discord' AND identity=?) LIMIT 1")) {
            p.setString(1, link.uuid().toString()); p.setString(2, link.discord());
            try (ResultSet r = p.executeQuery()) { return !r.next(); }
        }
    }

    public synchronized boolean claim(Store.Link link, boolean reward) throws SQLException {
        if (!writable) throw new SQLException("Link reward mutations unavailable");
        db.setAutoCommit(false);
        try {
            // Read before the inserts below, because those inserts make both identities look seen.
            boolean unseen = eligible(link);
            try (PreparedStatement p = db.prepareStatement("INSERT OR IGNORE INTO seen_identities VALUES(?,?)")) {
                p.setString(1, "minecraft"); p.setString(2, link.uuid().toString()); p.executeUpdate();
                p.setString(1, "discord"); p.setString(2, link.discord()); p.executeUpdate();
            }
            // With reward false the identities are still recorded, so a Discord ID later linked to
            // another account gets no receipt.
            if (unseen && reward) {
                try (PreparedStatement p = db.prepareStatement("INSERT INTO link_receipts VALUES(?,?,?,?,'CLAIMED')")) {
                    p.setString(1, link.uuid().toString()); p.setString(2, link.discord());
                    p.setString(3, link.version()); p.setLong(4, link.linkedAt().toEpochMilli()); p.executeUpdate();
                }
            }
            db.commit();
            return unseen && reward;
        } catch (SQLException error) {
            writable = false;
            try { db.rollback(); } catch (SQLException suppressed) { error.addSuppressed(suppressed); }
            throw error;
        }
        finally { try { db.setAutoCommit(true); } catch (SQLException error) { writable = false; throw error; } }
    }

    public synchronized void finish(Store.Link link, boolean dispatched) throws SQLException {
        if (!writable) throw new SQLException("Link reward mutations unavailable");
        // Only a CLAIMED row with the same uuid, discord and version changes, so a repeat call or
        // a call for a link without a receipt updates nothing.
        try (PreparedStatement p = db.prepareStatement("UPDATE link_receipts SET status=? WHERE uuid=? AND discord=? AND link_version=? AND status='CLAIMED'")) {
            p.setString(1, dispatched ? "DISPATCHED" : "UNKNOWN"); p.setString(2, link.uuid().toString()); p.setString(3, link.discord());
            p.setString(4, link.version()); p.executeUpdate();
        } catch (SQLException error) { writable = false; throw error; }
    }

    public synchronized String status(UUID uuid) throws SQLException {
        try (PreparedStatement p = db.prepareStatement("SELECT status FROM link_receipts WHERE uuid=?")) {
            p.setString(1, uuid.toString());
            // NONE means no receipt exists, which includes identities that were only recorded as
            // seen.
            try (ResultSet r = p.executeQuery()) { return r.next() ? r.getString(1) : "NONE"; }
        }
    }

    /**
     * writable is cleared first, so a claim or finish waiting on the monitor fails its writable
     * check instead of using the closed connection.
     */
    @Override public synchronized void close() throws SQLException { writable = false; db.close(); }
}
