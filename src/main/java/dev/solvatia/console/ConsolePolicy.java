/*
 * Checks console commands in three separate steps. The source check accepts only a plain human
 * message in the configured guild and console channel, with the console and commands enabled. The
 * authorized check decides whether the sender has access. The command check validates the raw text
 * and strips one leading slash.
 */
package dev.solvatia.console;

import dev.solvatia.config.Settings;

import java.util.Set;

public final class ConsolePolicy {
	public record Source(String guild, String channel, boolean human, boolean webhook, boolean thread, boolean edited, boolean attachments) {}

	public static boolean source(Source source, Settings settings) {
		return source.human && !source.webhook && !source.thread && !source.edited && !source.attachments && settings.consoleEnabled() && settings.commandsEnabled() && source.guild.equals(settings.guild()) && source.channel.equals(settings.consoleChannel());
	}

	public static boolean authorized(boolean administrator, Set<String> roles, Settings settings) {
		// Because && binds tighter than ||, any matching role grants access even when the
		// administrator setting is off.
		return settings.administrator() && administrator || roles.stream().anyMatch(settings.roles()::contains);
	}

	public static String command(String text) {
		if (text == null || text.length() > 512 || text.isBlank() || text.startsWith("dy!") || text.contains("`") || text.codePoints().anyMatch(c -> Character.isISOControl(c) || Character.getType(c) == Character.FORMAT)) throw new IllegalArgumentException("Invalid console command");
		String command = text.startsWith("/") ? text.substring(1) : text;
		// After one slash is stripped, "//x" is rejected. Only the first word must match the
		// character class; the rest of the line is passed through.
		if (command.isBlank() || command.startsWith("/") || !command.split(" ", 2)[0].matches("[A-Za-z0-9_:.?-]{1,100}")) throw new IllegalArgumentException("Invalid console command");
		return command;
	}
}
