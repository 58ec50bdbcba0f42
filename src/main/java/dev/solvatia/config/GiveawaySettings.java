/*
 * Holds the giveaway options read from a settings map and rejects inconsistent combinations. read
 * checks the channel against the panel and console channels and filters the role list, then the
 * compact constructor enforces the remaining rules.
 */
package dev.solvatia.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

public record GiveawaySettings(
    boolean enabled, String channel, boolean requireLinked, Set<String> allowedRoles) {
  /**
   * Roles are copied to an immutable set; invalid when the channel is set but not a snowflake,
   * enabled with no channel, more than 20 roles, or any role that is not a snowflake.
   */
  public GiveawaySettings {
    allowedRoles = Set.copyOf(allowedRoles);
    if ((!channel.isEmpty() && !Settings.snowflake(channel))
        || (enabled && channel.isEmpty())
        || allowedRoles.size() > 20
        || allowedRoles.stream().anyMatch(id -> !Settings.snowflake(id))) {
      throw Settings.invalid("giveaways");
    }
  }

  public static GiveawaySettings defaults() {
    return new GiveawaySettings(false, "", false, Set.of());
  }

  public static GiveawaySettings read(Map<String, Object> b) {
    var channel = Settings.id(b, "giveaways.channel-id");
    if (!channel.isEmpty() && (channel.equals(Settings.id(b, "panel.channel-id")) || channel.equals(Settings.id(b, "console.channel-id")))) {
      throw Settings.invalid("giveaways.channel-id");
    }
    var raw = Settings.get(b, "giveaways.allowed-role-ids", List.of());
    // The size limit counts entries before blanks are dropped, so 21 entries with one empty string
    // still fail; empty strings are skipped and duplicate IDs collapse in the set.
    if (!(raw instanceof List<?> list) || list.size() > 20) {
      throw Settings.invalid("giveaways.allowed-role-ids");
    }
    var roles = new java.util.HashSet<String>();
    for (var value : list) {
      if (value instanceof String blank && blank.isEmpty()) continue;
      if (!(value instanceof String id) || !Settings.snowflake(id)) {
        throw Settings.invalid("giveaways.allowed-role-ids");
      }
      roles.add(id);
    }
    return new GiveawaySettings(
        Settings.bool(b, "giveaways.enabled", false),
        channel,
        Settings.bool(b, "giveaways.require-linked", false),
        roles);
  }
}
