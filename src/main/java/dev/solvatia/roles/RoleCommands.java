/*
 * Handles the role-sync admin commands. execute resolves the sender's actor and language, copies
 * the arguments and hands a task to engine.work, where the argument count and permission are
 * checked and the command key picks a handler. Handlers read a Settings snapshot and reply through
 * plugin messages. Handlers that change state call require again before acting, and change and the
 * cleanup steps also compare the Settings snapshot by identity, so a reload in between aborts
 * them. Cleanup takes two steps: a preview issues a short-lived, single-use token kept in the
 * shared confirmations map, and the confirm step must present that token from the same actor.
 */
package dev.solvatia.roles;

import dev.solvatia.SolvaTia;
import dev.solvatia.command.Definition;
import dev.solvatia.config.RoleSettings;
import dev.solvatia.config.Settings;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class RoleCommands {
    private final SolvaTia plugin;
    private final RoleEngine engine;
    /**
     * Source of the 18 random bytes behind each cleanup confirmation token.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Pending cleanup tokens mapped to their confirmation. It is read and written only inside
     * synchronized blocks on the map itself, because tasks may run on other threads.
     */
    private final Map<String, Confirmation> confirmations = new LinkedHashMap<>();
    /**
     * Set by close. It is volatile so queued tasks see it, and require then denies every later
     * command.
     */
    private volatile boolean closed;
    /**
     * Becomes true after a sync-all or a started cleanup, so status can report the batch as
     * completed rather than not started.
     */
    private boolean bulkStarted;

    public RoleCommands(SolvaTia plugin, RoleEngine engine) { this.plugin = plugin; this.engine = engine; }

    public void execute(CommandSender sender, Definition definition, String[] args) {
        // Actor and language are resolved before the task is queued, and args is cloned so the
        // task works on a fixed copy.
        String actor = plugin.actor(sender); String lang = plugin.language(sender); String[] copy = args.clone();
        engine.work(() -> {
            // A wrong argument count throws IllegalArgumentException, which failed turns into the
            // usage message.
            if (copy.length != definition.arguments()) throw new IllegalArgumentException();
            require(sender, definition); Settings settings = plugin.settings();
            switch (definition.key()) {
                case "roles-status" -> status(sender, settings, lang);
                case "roles-linked-list" -> line(sender, settings.roleSync().linkedRoles().isEmpty() ? t(lang, "No linked-account roles.", "Eşlenen hesaplar için rol ayarlanmadı.") : join(settings.roleSync().linkedRoles()));
                case "roles-groups-list" -> { if (settings.roleSync().rules().isEmpty()) line(sender, t(lang, "No group role rules.", "Grup ve rol kuralı ayarlanmadı.")); for (RoleSettings.Rule r : settings.roleSync().rules()) line(sender, r.group() + ": " + join(r.roleIds()) + "; " + t(lang, "priority ", "öncelik ") + r.priority()); }
                case "roles-preview" -> { UUID user = uuid(copy[0]); var p = engine.preview(user); plugin.message(sender, "roles-preview-result", Map.of("add", join(p.add()), "remove", join(p.remove()), "unknown", t(lang, p.unknown() ? "yes" : "no", p.unknown() ? "var" : "yok"))); }
                // require runs again just before engine.sync, so a permission lost after the first
                // check still stops the sync.
                case "roles-sync" -> { UUID user = uuid(copy[0]); require(sender, definition); if (!plugin.settings().roleSync().enabled()) plugin.message(sender, "roles-disabled", Map.of()); else { engine.sync(user); plugin.message(sender, "roles-started", Map.of()); } }
                // The flag is set only after syncAll returns without throwing.
                case "roles-sync-all" -> { require(sender, definition); if (!plugin.settings().roleSync().enabled()) plugin.message(sender, "roles-disabled", Map.of()); else { engine.syncAll(); bulkStarted = true; plugin.message(sender, "roles-started", Map.of()); } }
                case "roles-cleanup-preview" -> cleanupPreview(sender, definition, actor, settings, lang);
                case "roles-cleanup-confirm" -> cleanupConfirm(sender, definition, actor, copy[0]);
                case "roles-linked-add", "roles-linked-remove", "roles-groups-add", "roles-groups-remove" -> change(sender, definition, settings, copy);
                default -> throw new IllegalArgumentException();
            }
            // The task's value is unused; results reach the sender as messages and errors go
            // through exceptionally to failed.
            return null;
        }).exceptionally(e -> { failed(sender, e); return null; });
    }

    /**
     * Throws Denied when closed, when the sender lacks the permission, or when a player sender is
     * offline. The check runs through plugin.mainValue.
     */
    private void require(CommandSender sender, Definition definition) throws Exception { if (closed || !plugin.mainValue(() -> sender.hasPermission(definition.permission()) && (!(sender instanceof Player p) || p.isOnline()))) throw new Denied(); }

    private void status(CommandSender sender, Settings settings, String lang) throws Exception {
        // SUCCESS and ABSENT count as ok, QUEUED and PENDING as pending. Keys missing from the map
        // count as zero.
        var counts = engine.counts(); long ok = count(counts, "SUCCESS") + count(counts, "ABSENT"), pending = count(counts, "QUEUED") + count(counts, "PENDING"), failed = count(counts, "FAILED");
        String enabled = t(lang, settings.roleSync().enabled() ? "enabled" : "disabled", settings.roleSync().enabled() ? "açık" : "kapalı"); boolean providerAvailable = engine.providerAvailable(); String provider = t(lang, providerAvailable ? "LuckPerms available" : "LuckPerms unavailable", providerAvailable ? "LuckPerms kullanılabilir" : "LuckPerms kullanılamıyor");
        // The batch label takes the first case that holds: any failures, then an active scan, then
        // pending work, then an earlier bulk start. For example, failed 0, no scan and pending 2
        // give "retrying".
        String scan = failed > 0 ? t(lang, "needs attention", "kontrol gerekiyor") : engine.scanning() ? t(lang, "scanning", "taranıyor") : pending > 0 ? t(lang, "retrying", "yeniden deneniyor") : bulkStarted ? t(lang, "completed", "tamamlandı") : t(lang, "not started", "başlatılmadı"); String status = enabled + "; " + provider + "; " + t(lang, "batch ", "toplu eşitleme ") + scan + "; " + t(lang, "success ", "başarılı ") + ok + ", " + t(lang, "pending ", "bekleyen ") + pending + ", " + t(lang, "failed ", "başarısız ") + failed; String failure = engine.failure(); if (failure != null && !failure.isEmpty()) status += "; " + diagnostic(lang, failure); if (settings.roleSync().enabled() && settings.roleSync().memberEvents() && plugin.bot() != null && !plugin.bot().roleMemberEvents()) status += "; " + t(lang, "member events unavailable; periodic reconciliation remains active", "üye olayları alınamıyor; dönemsel eşitleme devam ediyor"); plugin.message(sender, "roles-summary", Map.of("status", status));
    }

    /**
     * Maps an engine failure key to advice for the operator. Any key not listed gets the generic
     * connection hint.
     */
    private static String diagnostic(String lang, String key) {
        return switch (key) {
            case "critical-role", "console-role-conflict" -> t(lang, "A privileged or console role is blocked; choose an ordinary role.", "Ayrıcalıklı veya konsol rolü engellendi; normal bir rol seçin.");
            case "role-hierarchy" -> t(lang, "Move the bot above the affected roles.", "Botu ilgili rollerin üstüne taşıyın.");
            case "manage-roles" -> t(lang, "Give the bot Manage Roles permission.", "Bota Rolleri Yönet izni verin.");
            case "unavailable-role" -> t(lang, "Check that role IDs belong to this guild and are not managed roles.", "Rol ID'lerinin bu sunucuya ait olduğunu ve yönetilen rol olmadığını kontrol edin.");
            case "bot-account" -> t(lang, "Bot accounts cannot receive linked-account roles.", "Bot hesaplarına eşlenen hesap rolleri verilmez.");
            default -> t(lang, "Check the Discord connection and role settings; work remains pending.", "Discord bağlantısını ve rol ayarlarını kontrol edin; işler bekliyor.");
        };
    }

    private static long count(Map<String, Long> counts, String key) { return counts.getOrDefault(key, 0L); }

    /**
     * Builds the new config value from a copy of the current settings and then saves it. Both the
     * linked list and the rules are rebuilt as sorted sets, so adding a duplicate ID changes
     * nothing.
     */
    private void change(CommandSender sender, Definition definition, Settings settings, String[] args) throws Exception {
        String key = definition.key(), path; Object value;
        // Removing an ID that is absent leaves the set unchanged, and the list is still written
        // back.
        if (key.startsWith("roles-linked-")) { requireId(args[0]); Set<String> roles = new TreeSet<>(settings.roleSync().linkedRoles()); if (key.endsWith("add")) roles.add(args[0]); else roles.remove(args[0]); path = "roles.linked-role-ids"; value = new ArrayList<>(roles); }
        else { if (!args[0].matches("[a-z0-9_.-]{1,64}")) throw new IllegalArgumentException(); requireId(args[1]); List<Map<String, Object>> rules = new ArrayList<>(); boolean found = false; int priority = key.endsWith("add") ? Integer.parseInt(args[2]) : 0; for (RoleSettings.Rule rule : settings.roleSync().rules()) { Set<String> ids = new TreeSet<>(rule.roleIds()); int next = rule.priority(); if (rule.group().equals(args[0])) { found = true; if (key.endsWith("add")) { ids.add(args[1]); next = priority; } else ids.remove(args[1]); } if (!ids.isEmpty()) rules.add(rule(rule.group(), ids, next)); } if (!found && key.endsWith("add")) rules.add(rule(args[0], Set.of(args[1]), priority)); path = "roles.groups"; value = rules; }
        // The validator passed to configuration().change checks the candidate and repeats the
        // permission and snapshot checks. The reference comparison means any reload since the
        // snapshot was read makes the save fail as "Settings changed".
        require(sender, definition); if (plugin.settings() != settings) throw new IllegalStateException("Settings changed"); plugin.configuration().change("bot.yml", path, value, candidate -> { engine.validateSettings(candidate); require(sender, definition); if (plugin.settings() != settings) throw new IllegalStateException("Settings changed"); }); engine.refresh(); plugin.message(sender, "roles-saved", Map.of());
    }

    /**
     * Role IDs are stored as a sorted list, so the same set always writes the same YAML order.
     */
    private static Map<String, Object> rule(String group, Set<String> roles, int priority) { return Map.of("group", group, "role-ids", new ArrayList<>(new TreeSet<>(roles)), "priority", priority); }

    private void cleanupPreview(CommandSender sender, Definition definition, String actor, Settings settings, String lang) throws Exception {
        // The epoch is read before the preview is built and compared again afterward, so a policy
        // change during the scan discards the preview.
        long epoch = engine.epoch(); var preview = engine.cleanupPreview(); require(sender, definition); if (plugin.settings() != settings || engine.epoch() != epoch) throw new IllegalStateException("Role policy changed"); line(sender, t(lang, "Cleanup candidates: ", "Temizlenecek hesaplar: ") + preview.accounts() + "; " + t(lang, "roles: ", "roller: ") + join(preview.roles()));
        // Expired tokens and any earlier token from the same actor are removed first, so each
        // actor holds at most one. When 128 are still pending, RejectedExecutionException makes
        // failed report the system as unavailable. 18 bytes encode to 24 URL-safe Base64
        // characters.
        Instant now = plugin.clock().instant(); synchronized (confirmations) { confirmations.entrySet().removeIf(e -> !now.isBefore(e.getValue().expiry()) || e.getValue().actor().equals(actor)); if (confirmations.size() >= 128) throw new RejectedExecutionException(); byte[] bytes = new byte[18]; random.nextBytes(bytes); String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); confirmations.put(token, new Confirmation(actor, settings, epoch, now.plusSeconds(30))); plugin.message(sender, "roles-cleanup-confirmation", Map.of("token", token, "seconds", "30")); }
    }

    private void cleanupConfirm(CommandSender sender, Definition definition, String actor, String token) throws Exception {
        // A token presented by a different actor is rejected and left in place. A matching token
        // is removed before the remaining checks, so it cannot be used twice even if those checks
        // fail.
        Confirmation confirmation; synchronized (confirmations) { confirmation = confirmations.get(token); if (confirmation == null || !confirmation.actor().equals(actor)) throw new InvalidConfirmation(); confirmations.remove(token); }
        // Cleanup only runs while sync is disabled and nothing changed since the preview.
        require(sender, definition); if (plugin.settings().roleSync().enabled() || plugin.settings() != confirmation.settings() || engine.epoch() != confirmation.epoch() || !plugin.clock().instant().isBefore(confirmation.expiry())) throw new InvalidConfirmation(); require(sender, definition); if (plugin.settings() != confirmation.settings() || engine.epoch() != confirmation.epoch() || !plugin.clock().instant().isBefore(confirmation.expiry())) throw new InvalidConfirmation(); engine.startCleanup(); bulkStarted = true; plugin.message(sender, "roles-started", Map.of());
    }

    /**
     * Denied or InvalidConfirmation anywhere in the cause chain wins first. After that, only the
     * CompletionException and ExecutionException wrappers are unwrapped, and an
     * IllegalArgumentException gives usage. Anything else is logged and reported as unavailable.
     */
    private void failed(CommandSender sender, Throwable error) { for (Throwable t = error; t != null; t = t.getCause()) { if (t instanceof Denied) { plugin.message(sender, "no-permission", Map.of()); return; } if (t instanceof InvalidConfirmation) { plugin.message(sender, "roles-invalid-confirmation", Map.of()); return; } } Throwable cause = error; while (cause.getCause() != null && (cause instanceof CompletionException || cause instanceof ExecutionException)) cause = cause.getCause(); if (cause instanceof IllegalArgumentException) plugin.message(sender, "usage", Map.of()); else { plugin.error(error); plugin.message(sender, "roles-unavailable", Map.of()); } }

    private void line(CommandSender sender, String status) { plugin.message(sender, "status-line", Map.of("status", status)); }
    /**
     * Only the exact code "tr" selects Turkish; every other language gets English.
     */
    private static String t(String lang, String en, String tr) { return lang.equals("tr") ? tr : en; }
    /**
     * Values are sorted before joining; an empty set gives an empty string.
     */
    private static String join(Set<String> values) { return String.join(", ", new TreeSet<>(values)); }
    private static void requireId(String id) { if (!Settings.snowflake(id)) throw new IllegalArgumentException(); }
    /**
     * UUID.fromString also accepts short forms such as "1-2-3-4-5", which parse to
     * 00000001-0002-0003-0004-000000000005. That text differs from the input, so only the full
     * canonical form passes, in either letter case.
     */
    private static UUID uuid(String value) { UUID uuid = UUID.fromString(value); if (!uuid.toString().equalsIgnoreCase(value)) throw new IllegalArgumentException(); return uuid; }
    /**
     * Clearing under the lock drops every token a confirm could still redeem.
     */
    public void close() { closed = true; synchronized (confirmations) { confirmations.clear(); } }
    /**
     * Snapshot taken at preview: the confirm step requires the same actor, the same Settings
     * instance, the same epoch and a time before expiry.
     */
    private record Confirmation(String actor, Settings settings, long epoch, Instant expiry) {}
    /**
     * Marker exceptions that failed maps to the no-permission and invalid-confirmation messages.
     */
    private static final class Denied extends RuntimeException {}
    private static final class InvalidConfirmation extends RuntimeException {}
}
