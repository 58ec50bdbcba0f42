/*
 * Reads the account section into whether integrated roles are shown and a time zone.
 */
package dev.solvatia.config;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Map;

/** Account command settings. */
public record AccountSettings(boolean showRoles, ZoneId zone) {
	public static AccountSettings read(Map<String, Object> values) {
		// The name is limited to 64 characters and defaults to "UTC"; an unknown zone such as
		// "Mars/Base" is rethrown as invalid account.time-zone.
		String name = Settings.bounded(values, "account.time-zone", "UTC", 64);
		try {
			return new AccountSettings(Settings.bool(values, "account.show-integrated-roles", true), ZoneId.of(name));
		} catch (DateTimeException invalid) {
			throw Settings.invalid("account.time-zone");
		}
	}
}
