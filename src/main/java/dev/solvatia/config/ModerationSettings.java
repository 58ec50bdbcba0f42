/*
 * Holds the moderation options for account linking, cheat checks, reports, nickname sync and ban
 * sync, built by read from two parsed maps: c supplies the linking flags, sound, allowed and quit
 * commands, reminder and report cooldown, and b supplies the channel and role ids, notify mode,
 * nickname and ban-sync options. read validates each value, throws through Settings.invalid on the
 * first bad path, and then builds the record. The small query methods turn the mode strings into
 * the yes/no decisions that callers act on.
 */
package dev.solvatia.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record ModerationSettings(
        boolean requireLink,
        boolean bypassOps,
        boolean freeze,
        int reminderSeconds,
        String sound,
        Set<String> allowedCommands,
        List<String> quitCommands,
        String voiceChannel,
        String noticeMode,
        String noticeChannel,
        String checkLogChannel,
        int reportCooldown,
        String reportChannel,
        String reportRole,
        boolean nicknameSync,
        String nicknameFormat,
        String banSync) {
    /**
     * With "both", directMessage and channelNotice each return true.
     */
    public static final Set<String> NOTIFY = Set.of("dm", "channel", "both");
    /**
     * Handed to BoostSettings.commands as the blocked set when quit-commands are read.
     */
    static final Set<String> QUIT_BLOCKED = Set.of("op", "deop", "stop", "restart", "reload", "execute", "sudo");
    public static final Set<String> BAN_SYNC =
            Set.of("off", "minecraft-to-discord", "discord-to-minecraft", "both");

    /**
     * The collections are copied into unmodifiable ones, so a caller's later changes never reach
     * the record; a null collection or a null element makes the copy throw. Set.copyOf gives no
     * fixed iteration order, so the insertion order that read builds in a LinkedHashSet is not
     * kept.
     */
    public ModerationSettings {
        allowedCommands = Set.copyOf(allowedCommands);
        quitCommands = List.copyOf(quitCommands);
    }

    /**
     * These values match the fallbacks that read passes for each missing key.
     */
    public static ModerationSettings defaults() {
        return new ModerationSettings(
                false,
                true,
                true,
                15,
                "block.note_block.pling",
                Set.of("msg", "tell", "r", "w", "solvatia", "discord", "link"),
                List.of(),
                "",
                "dm",
                "",
                "",
                60,
                "",
                "",
                false,
                "{name}",
                "off");
    }

    /**
     * True for "minecraft-to-discord" and "both"; "off" and the reverse direction give false.
     */
    public boolean banToDiscord() {
        return banSync.equals("minecraft-to-discord") || banSync.equals("both");
    }

    public boolean banFromDiscord() {
        return banSync.equals("discord-to-minecraft") || banSync.equals("both");
    }

    /**
     * True for any mode other than "channel", which covers "dm" and "both".
     */
    public boolean directMessage() {
        return !noticeMode.equals("channel");
    }

    public boolean channelNotice() {
        return !noticeMode.equals("dm");
    }

    /**
     * Every "{name}" is replaced, and the result is cut to 32 characters. For example, the format
     * "[VIP] {name}" with the name "Steve" gives "[VIP] Steve".
     */
    public String nickname(String name) {
        String value = nicknameFormat.replace("{name}", name);
        return value.length() > 32 ? value.substring(0, 32) : value;
    }

    /**
     * Only two fields are printed, and quitCommands is masked.
     */
    @Override
    public String toString() {
        return "ModerationSettings[requireLink=%s, banSync=%s, quitCommands=REDACTED]".formatted(requireLink, banSync);
    }

    public static ModerationSettings read(Map<String, Object> c, Map<String, Object> b, String console) {
        // An empty sound is accepted; otherwise it needs an optional lowercase namespace and a
        // path, such as "minecraft:block.note_block.pling".
        String sound = Settings.bounded(c, "cheat-check.sound", "block.note_block.pling", 100);
        if (!sound.isEmpty() && !sound.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            throw Settings.invalid("cheat-check.sound");
        }
        Set<String> allowed = new LinkedHashSet<>();
        Object raw = Settings.get(c, "cheat-check.allowed-commands", List.of());
        // The value must be a list of at most 50 entries; any other type fails.
        if (!(raw instanceof List<?> list) || list.size() > 50) {
            throw Settings.invalid("cheat-check.allowed-commands");
        }
        for (Object entry : list) {
            // Empty strings are skipped and do not count as errors.
            if (entry instanceof String blank && blank.isEmpty()) {
                continue;
            }
            // Each entry is stripped, loses one leading slash and is lowercased before matching,
            // so " /Msg " becomes "msg". The name part must be 1 to 32 characters and may have a
            // namespace such as "plugin:cmd".
            if (!(entry instanceof String word)
                    || !word.strip().replaceFirst("^/", "").toLowerCase(Locale.ROOT)
                            .matches("(?:[a-z0-9_.-]+:)?[a-z0-9_.-]{1,32}")) {
                throw Settings.invalid("cheat-check.allowed-commands");
            }
            // Duplicates that differ only in case or slash collapse into one entry in the set.
            allowed.add(word.strip().replaceFirst("^/", "").toLowerCase(Locale.ROOT));
        }
        List<String> quit = BoostSettings.commands(c, "cheat-check.quit-commands", QUIT_BLOCKED);
        String voice = Settings.id(b, "cheat-check.voice-channel-id");
        String notice = Settings.id(b, "cheat-check.channel-id");
        String log = Settings.id(b, "cheat-check.log-channel-id");
        String reports = Settings.id(b, "reports.channel-id");
        // None of these three channels may be the console channel; the voice channel is not part
        // of this check. With an empty console id the check is skipped.
        for (String path : List.of(
                "cheat-check.channel-id", "cheat-check.log-channel-id", "reports.channel-id")) {
            if (!console.isEmpty() && console.equals(Settings.id(b, path))) {
                throw Settings.invalid(path);
            }
        }
        // The format is at most 32 characters and must contain "{name}" at least once, so every
        // synced nickname includes the player's name.
        String format = Settings.bounded(b, "moderation.nickname-format", "{name}", 32);
        if (!format.contains("{name}")) {
            throw Settings.invalid("moderation.nickname-format");
        }
        // The reminder runs 0 to 600 seconds and the report cooldown 0 to 3600, each with a
        // default given as the first number.
        return new ModerationSettings(
                Settings.bool(c, "linking.require-to-join", false),
                Settings.bool(c, "linking.require-bypass-ops", true),
                Settings.bool(c, "cheat-check.freeze", true),
                Settings.number(c, "cheat-check.reminder-seconds", 15, 0, 600),
                sound,
                allowed,
                quit,
                voice,
                Settings.choice(b, "cheat-check.notify", "dm", NOTIFY),
                notice,
                log,
                Settings.number(c, "reports.cooldown-seconds", 60, 0, 3600),
                reports,
                Settings.id(b, "reports.ping-role-id"),
                Settings.bool(b, "moderation.nickname-sync", false),
                format,
                Settings.choice(b, "moderation.ban-sync", "off", BAN_SYNC));
    }
}
