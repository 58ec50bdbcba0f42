/*
 * Holds boost-reward commands and timings read from a config map. read checks the section is a
 * map, then reads the flag, two bounded numbers and two command lists. The lists go through a
 * package-visible validator that accepts its own blocked-verb set. The compact constructor copies
 * both lists, and toString leaves the commands out.
 */
package dev.solvatia.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Operator-owned boost command delivery settings. */
public record BoostSettings(boolean enabled, List<String> commands, List<String> removeCommands,
		int recheckSeconds, int cooldownHours) {
	/**
	 * Matched against the verb after the leading slash is removed, the verb is lowercased and any
	 * namespace is dropped, so "/Minecraft:OP {player}" is blocked.
	 */
	private static final Set<String> BLOCKED = Set.of("op", "deop", "stop", "restart", "reload",
			"kick", "ban", "ban-ip", "pardon", "pardon-ip", "execute", "sudo");

	public BoostSettings {
		commands = List.copyOf(commands);
		removeCommands = List.copyOf(removeCommands);
	}

	@Override
	public String toString() {
		return "BoostSettings[enabled=" + enabled + ", commands=REDACTED, removeCommands=REDACTED]";
	}

	public static BoostSettings disabled() {
		// Uses the same 300 and 168 values that read passes as defaults.
		return new BoostSettings(false, List.of(), List.of(), 300, 168);
	}

	public static BoostSettings read(Map<String, Object> values) {
		if (!(Settings.get(values, "boost-rewards", Map.of()) instanceof Map)) {
			throw Settings.invalid("boost-rewards");
		}
		// The cooldown's lower bound equals its default, 168.
		return new BoostSettings(Settings.bool(values, "boost-rewards.enabled", false),
				commands(values, "boost-rewards.commands"), commands(values, "boost-rewards.remove-commands"),
				Settings.number(values, "boost-rewards.recheck-seconds", 300, 30, 3600),
				Settings.number(values, "boost-rewards.cooldown-hours", 168, 168, 8760));
	}

	private static List<String> commands(Map<String, Object> values, String path) {
		return commands(values, path, BLOCKED);
	}

	static List<String> commands(Map<String, Object> values, String path, Set<String> blocked) {
		Object raw = Settings.get(values, path, List.of());
		// A missing key yields an empty list; a non-list or more than 10 entries is invalid.
		if (!(raw instanceof List<?> entries) || entries.size() > 10) {
			throw Settings.invalid(path);
		}
		List<String> commands = new ArrayList<>();
		for (Object entry : entries) {
			// Empty strings are skipped silently, while blank ones like " " are rejected below.
			if ((entry instanceof String empty && empty.isEmpty())) {
				continue;
			}
			if (!(entry instanceof String text) || text.isBlank() || text.length() > 256
					|| text.codePoints().anyMatch(BoostSettings::unsafeCharacter)) {
				throw Settings.invalid(path);
			}
			String command = text.strip();
			if (command.startsWith("/")) {
				command = command.substring(1);
			}
			int separator = command.indexOf(' ');
			// A verb followed by a space is required: -1 (no space) and 0 (e.g. "/ give") both
			// fail.
			if (separator < 1) {
				throw Settings.invalid(path);
			}
			String verb = command.substring(0, separator).toLowerCase(Locale.ROOT);
			// Allows one optional namespace prefix, e.g. "minecraft:give".
			if (!verb.matches("(?:[a-z0-9_.-]+:)?[a-z0-9_.-]+")) {
				throw Settings.invalid(path);
			}
			int namespace = verb.indexOf(':');
			if (namespace >= 0) {
				verb = verb.substring(namespace + 1);
			}
			if (blocked.contains(verb)) {
				throw Settings.invalid(path);
			}
			String args = command.substring(separator + 1);
			// At least one placeholder is required, e.g. "give {player} diamond" passes but "give
			// Steve diamond" does not.
			if (!args.contains("{player}") && !args.contains("{uuid}")) {
				throw Settings.invalid(path);
			}
			String remaining = args.replace("{player}", "").replace("{uuid}", "");
			// Any leftover brace, such as "{name}", rejects the entry.
			if (remaining.indexOf('{') >= 0 || remaining.indexOf('}') >= 0) {
				throw Settings.invalid(path);
			}
			// Stored without the slash and otherwise in its original case.
			commands.add(command);
		}
		return List.copyOf(commands);
	}

	private static boolean unsafeCharacter(int codePoint) {
		int type = Character.getType(codePoint);
		// Rejects control, format (e.g. zero-width), line-separator and paragraph-separator
		// characters.
		return Character.isISOControl(codePoint)
				|| type == Character.FORMAT
				|| type == Character.LINE_SEPARATOR
				|| type == Character.PARAGRAPH_SEPARATOR;
	}
}
