/*
 * Maps English canonical command words to Turkish display words and resolves typed input in either
 * language back to the English word. A static initializer fills two tables once at class load: TR
 * for display, and ALIASES, keyed by the accent-stripped plain() form, for parsing. canonical()
 * and matches() read ALIASES, while display() and displayPath() read TR; because some Turkish
 * words are shared, matches() overrides the alias table for a few expected words.
 */
package dev.solvatia.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Player-visible command words by language while canonical text stays English. */
public final class Words {
    /**
     * Canonical English word to Turkish display word; a later put replaces an earlier one, so the
     * last entry for a key is what display() returns.
     */
    private static final Map<String, String> TR = new LinkedHashMap<>();
    /**
     * plain() form of English and Turkish words to the canonical word; when two words share a
     * Turkish form the last put wins, so "yenile" points to "refresh", not "reload".
     */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        String[][] pairs = {
                {"help", "yardım"}, {"link", "eşle"}, {"status", "durum"}, {"unlink", "kaldır"},
                {"confirm", "onayla"}, {"cancel", "iptal"}, {"language", "dil"}, {"invite", "davet"}, {"doctor", "kontrol"},
                {"reload", "yenile"}, {"console", "konsol"}, {"channel", "kanal"}, {"send", "gönder"},
                {"refresh", "yenile"}, {"commands", "komutlar"}, {"role", "rol"}, {"add", "ekle"},
                {"remove", "çıkar"}, {"list", "liste"}, {"enable", "aç"}, {"disable", "kapat"},
                {"restart", "yenidenbaşlat"}, {"administrator", "yönetici"}, {"account", "hesap"},
                {"setinvite", "ayarla"}, {"admin", "yönetim"}
        };
        for (String[] p : pairs) {
            // Both forms become aliases, so "çıkar" and "cikar" both canonicalize to "remove".
            TR.put(p[0], p[1]); ALIASES.put(plain(p[0]), p[0]); ALIASES.put(plain(p[1]), p[0]);
        }
        String[][] communityPairs = {{"players", "oyuncular"}, {"links", "bağlantılar"},
                {"ip", "ip"}, {"chat", "sohbet"}, {"discord-minecraft", "discord-minecraft"},
                {"minecraft-discord", "minecraft-discord"}, {"prefix", "önek"}, {"guild", "sunucu"},
                {"inbound", "gelen"}, {"outbound", "giden"}, {"notify", "bildirim"},
                {"pause", "duraklat"}, {"resume", "devam"}, {"both", "ikisi"},
                {"announce", "duyuru"}, {"announcements", "duyurular"}, {"set", "düzenle"},
                {"maintenance", "bakım"}, {"restartnotice", "yenidenbaşlatmabildirimi"},
                {"report", "rapor"}, {"config", "ayarlar"}, {"validate", "doğrula"},
                {"translations", "çeviriler"}, {"setup", "kurulum"}, {"rewards", "ödüller"},
                {"giveaway", "çekiliş"}, {"start", "başlat"}, {"end", "bitir"}
        };
        for (String[] p : communityPairs) { TR.put(p[0], p[1]); ALIASES.put(plain(p[0]), p[0]); ALIASES.put(plain(p[1]), p[0]); }
        ALIASES.put("adres", "ip");
        ALIASES.put("lang", "language");
        // Replaces the "sunucu" alias set by the guild pair, so canonical("sunucu") is "server";
        // matches() restores it for "guild".
        TR.put("server", "sunucu"); ALIASES.put("server", "server"); ALIASES.put("sunucu", "server");
        String[][] rolePairs = {{"roles", "roller"}, {"linked", "eşlenen"}, {"groups", "gruplar"},
                {"preview", "önizle"}, {"sync", "eşitle"}, {"all", "tümü"}, {"cleanup", "temizle"}
        };
        for (String[] p : rolePairs) { TR.put(p[0], p[1]); ALIASES.put(plain(p[0]), p[0]); ALIASES.put(plain(p[1]), p[0]); }
        ALIASES.put("ayir", "unlink");
        // Turkish display keeps "admin"; the "yönetim" alias is still accepted as input.
        TR.put("admin", "admin");
        // These are display-only names: "both" shows as "tümü", whose alias points to "all",
        // and "aç"/"kapat" still canonicalize to enable/disable. For that reason, matches()
        // special-cases these words.
        TR.put("both", "tümü"); TR.put("on", "aç"); TR.put("off", "kapat");
    }

    /** Normalizes case and Turkish characters for non-localized command input. */
    public static String plain(String v) {
        // Lowercases with the root locale, then maps six Turkish letters to ASCII, e.g. "Yardım"
        // becomes "yardim".
        return v.toLowerCase(Locale.ROOT).replace('ı', 'i').replace('ş', 's')
                .replace('ç', 'c').replace('ğ', 'g').replace('ö', 'o').replace('ü', 'u');
    }

    public static String canonical(String word) {
        // Unknown words fall back to the lowercased input without accent stripping, so "Çörek"
        // returns "çörek".
        return ALIASES.getOrDefault(plain(word), word.toLowerCase(Locale.ROOT));
    }

    public static boolean matches(String expected, String actual) {
        // "tumu" is accepted because its own alias resolves to "all", not "both".
        if (expected.equals("both")) return Set.of("both", "ikisi", "tumu").contains(plain(actual));
        if (expected.equals("refresh")) return Set.of("refresh", "yenile").contains(plain(actual));
        if (expected.equals("reload")) return Set.of("reload", "yenile").contains(plain(actual));
        // "ac" and "kapat" canonicalize to enable and disable, so they are listed here directly.
        if (expected.equals("on")) return Set.of("on", "ac").contains(plain(actual));
        if (expected.equals("off")) return Set.of("off", "kapat").contains(plain(actual));
        if (expected.equals("guild")) return Set.of("guild", "sunucu").contains(plain(actual));
        return expected.equals(canonical(actual));
    }

    public static String display(String word, String lang) {
        // Only the exact code "tr" translates; any other language, or a word missing from TR,
        // comes back unchanged.
        return lang.equals("tr") ? TR.getOrDefault(word, word) : word;
    }

    public static String displayPath(String path, String lang) {
        // Tokens starting with "<" are placeholders translated only by the switch, unknown ones
        // kept; other tokens go through display(), so "role add <group>" in tr becomes "rol ekle
        // <grup>". A path of only spaces splits into no tokens and yields the empty string from
        // orElse.
        return Arrays.stream(path.split(" "))
                .map(s -> s.startsWith("<")
                        ? (lang.equals("tr") ? switch (s) {
                    case "<url>" -> "<bağlantı>";
                    case "<reason>" -> "<gerekçe>";
                    case "<group>" -> "<grup>";
                    case "<priority>" -> "<öncelik>";
                    case "<minutes>" -> "<dakika>";
                    case "<seconds>" -> "<saniye>";
                    case "<text>" -> "<metin>";
                    case "<template>" -> "<şablon>";
                    case "<winners>" -> "<kazanan>";
                    case "<prize>" -> "<ödül>";
                    case "<on|off>" -> "<aç|kapat>";
                    case "<inbound|outbound|both>" -> "<gelen|giden|ikisi>";
                    default -> s;
                } : s)
                        : display(s, lang))
                .reduce((a, b) -> a + " " + b)
                .orElse("");
    }
}
