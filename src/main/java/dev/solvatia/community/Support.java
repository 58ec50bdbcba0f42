/*
 * Builds a plain-text diagnostic from the live settings, bot state and store writability. save
 * writes it to a fixed file under the data folder. validate instead rereads config.yml, bot.yml
 * and the message files from disk, independent of plugin.settings(), and returns the message keys
 * reported as missing.
 */
package dev.solvatia.community;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Configuration;
import dev.solvatia.config.Settings;
import dev.solvatia.language.Messages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/** Secret-free support report. */
public final class Support {
	private Support() {
	}

	public static String report(SolvaTia plugin) {
		Settings s = plugin.settings();
		// Arguments fill the lines in order; note that the Discord-to-Minecraft line reads
		// toMinecraft and the other reads toDiscord.
		return """
				SolvaTia %s
				Java %s
				Bot %s
				Data writable: %s
				Panel enabled: %s
				Chat Minecraft to Discord: %s
				Chat Discord to Minecraft: %s
				Roles enabled: %s
				Boost rewards enabled: %s
				First link rewards enabled: %s
				""".formatted(plugin.getDescription().getVersion(), Runtime.version().feature(), plugin.bot().state(),
				plugin.store().writable(), s.panelEnabled(), s.chat().toDiscord(), s.chat().toMinecraft(),
				s.roleSync().enabled(), s.boostRewards().enabled(), s.linkRewards().enabled());
	}

	public static Path save(SolvaTia plugin) throws Exception {
		Path folder = plugin.getDataFolder().toPath().resolve("reports");
		// The folder is created if absent, and each call overwrites the same diagnostic.txt.
		Files.createDirectories(folder);
		Path file = folder.resolve("diagnostic.txt");
		Configuration.atomicWrite(file, report(plugin));
		return file;
	}

	public static Set<String> validate(Configuration c) throws Exception {
		Path folder = c.folder();
		// The token comes from the SOLVATIA_BOT_TOKEN environment variable, not from either file.
		var s = Settings.read(Configuration.read(folder.resolve("config.yml")), Configuration.read(folder.resolve("bot.yml")),
				System.getenv("SOLVATIA_BOT_TOKEN"));
		var messages = Messages.load(folder);
		messages.validatePanel(s.serverName());
		// The missing set is read only after validatePanel has run with the server name.
		return messages.missing();
	}
}
