/*
 * Reads public server information from the config.yml map and information-channel ids from the
 * bot.yml map. Links are checked as plain https URLs under a size budget. Server fields and
 * addresses are bounded and pattern-checked. allows then limits four information actions to the
 * listed channels.
 */
package dev.solvatia.config;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Public server information settings for the community commands. */
public record CommunitySettings(String javaAddress, String bedrockAddress,
		List<CommunitySettings.Link> links, List<CommunitySettings.Field> fields,
		Set<String> informationChannels) {
	public CommunitySettings {
		links = List.copyOf(links);
		fields = List.copyOf(fields);
		informationChannels = Set.copyOf(informationChannels);
	}

	public record Link(String name, String url) {
	}

	public record Field(String name, String value) {
	}

	public boolean allows(String action, String channel) {
		// Other actions are always allowed, and an empty channel set allows every channel.
		return !Set.of("players", "server", "ip", "links").contains(action)
				|| informationChannels.isEmpty() || informationChannels.contains(channel);
	}

	public static CommunitySettings read(Map<String, Object> config, Map<String, Object> bot) {
		// Each community section may be absent, but if present it must be a map.
		if (!(Settings.get(config, "community", Map.of()) instanceof Map<?, ?>)
				|| !(Settings.get(bot, "community", Map.of()) instanceof Map<?, ?>)) {
			throw Settings.invalid("community");
		}
		var links = new ArrayList<Link>();
		for (Map<?, ?> entry : entries(config, "community.links")) {
			String name = text(entry, "name", 80);
			String url = text(entry, "url", 512);
			try {
				var uri = URI.create(url);
				if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
						|| uri.getPort() != -1 || url.matches(".*[\\s<>\\\\].*")) {
					throw Settings.invalid("community.links.url");
				}
			} catch (IllegalArgumentException malformed) {
				// URI.create signals bad syntax with IllegalArgumentException.
				throw Settings.invalid("community.links.url");
			}
			links.add(new Link(name, url));
		}
		int linkSize = 0;
		for (Link link : links) {
			// Length is measured after escaping @, ( and ); each URL must fit 1024, and names
			// count twice, so a 10-character name with a 100-character URL adds 120 toward the
			// 5400 total.
			int length = link.url().replace("@", "%40").replace("(", "%28").replace(")", "%29").length();
			if (length > 1024) {
				throw Settings.invalid("community.links.url");
			}
			linkSize += link.name().length() * 2 + length;
		}
		if (linkSize > 5400) {
			throw Settings.invalid("community.links");
		}
		var fields = new ArrayList<Field>();
		for (Map<?, ?> entry : entries(config, "community.server-fields")) {
			fields.add(new Field(text(entry, "name", 80), text(entry, "value", 160)));
		}
		Object raw = Settings.get(bot, "community.information-channel-ids", List.of());
		if (!(raw instanceof List<?> channels) || channels.size() > 100) {
			throw Settings.invalid("community.information-channel-ids");
		}
		// Duplicates collapse here; the constructor's Set.copyOf keeps no order.
		var ids = new LinkedHashSet<String>();
		for (Object value : channels) {
			// Empty strings are skipped; every other entry must pass Settings.snowflake.
			if ((value instanceof String empty && empty.isEmpty())) {
				continue;
			}
			if (!(value instanceof String id) || !Settings.snowflake(id)) {
				throw Settings.invalid("community.information-channel-ids");
			}
			ids.add(id);
		}
		return new CommunitySettings(address(config, "community.java-address"),
				address(config, "community.bedrock-address"), links, fields, ids);
	}

	private static List<Map<?, ?>> entries(Map<String, Object> config, String key) {
		Object raw = Settings.get(config, key, List.of());
		// At most 10 entries, each of which must be a map.
		if (!(raw instanceof List<?> list) || list.size() > 10) {
			throw Settings.invalid(key);
		}
		var entries = new ArrayList<Map<?, ?>>();
		for (Object value : list) {
			if (!(value instanceof Map<?, ?> entry)) {
				throw Settings.invalid(key);
			}
			entries.add(entry);
		}
		return entries;
	}

	private static String text(Map<?, ?> entry, String key, int max) {
		Object value = entry.get(key);
		if (!(value instanceof String text) || text.isBlank() || text.length() > max
				|| text.chars().anyMatch(Character::isISOControl)) {
			// The error path is "community." plus the entry key, e.g. "community.url".
			throw Settings.invalid("community." + key);
		}
		return text;
	}

	private static String address(Map<String, Object> config, String key) {
		String value = Settings.bounded(config, key, "", 255);
		if (value.isEmpty()) {
			return value;
		}
		// Accepts a hostname or a bracketed IPv6 literal, followed by an optional port of 1 to 5
		// digits.
		if (!value.matches("(?:[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?|\\[[0-9A-Fa-f:]+\\])(?::[0-9]{1,5})?")) {
			throw Settings.invalid(key);
		}
		int split = value.lastIndexOf(':');
		// A colon after the last ']' marks a port: "[::1]" has none, "[::1]:25565" and
		// "mc.example.org:19132" do, and 0 or 70000 are rejected.
		if (split > value.lastIndexOf(']') && split >= 0) {
			int port = Integer.parseInt(value.substring(split + 1));
			if (port < 1 || port > 65535) {
				throw Settings.invalid(key);
			}
		}
		return value;
	}
}
