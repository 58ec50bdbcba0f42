package dev.solvatia.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Ticket threads and the /whois command, both read from bot.yml. */
public record FeatureSettings(FeatureSettings.Tickets tickets, FeatureSettings.Whois whois) {
  /** pingRole is "" for no ping. */
  public record Tickets(boolean enabled, String channel, boolean privateThreads, String pingRole) {}

  /** An empty role set leaves /whois to members with Manage Server. */
  public record Whois(boolean enabled, Set<String> roles) {
    public Whois {
      roles = Set.copyOf(roles);
    }
  }

  /**
   * The ticket channel may not be the console, panel or chat channel, because every thread under
   * it counts as a ticket. Whois roles may not be @everyone (the guild id) or a managed role, which
   * linking hands out to everyone.
   */
  public static FeatureSettings read(Map<String, Object> b, String console, String panel,
      String chat, Set<String> managedRoleIds, String guild) {
    for (var section : List.of("tickets", "whois")) {
      if (!(Settings.get(b, section, Map.of()) instanceof Map<?, ?>)) {
        throw Settings.invalid(section);
      }
    }
    var ticketsOn = Settings.bool(b, "tickets.enabled", false);
    var channel = Settings.id(b, "tickets.channel-id");
    if (ticketsOn && channel.isEmpty()
        || !channel.isEmpty()
            && (channel.equals(console) || channel.equals(panel) || channel.equals(chat))) {
      throw Settings.invalid("tickets.channel-id");
    }
    var ping = Settings.id(b, "tickets.ping-role-id");
    if (!ping.isEmpty() && ping.equals(guild)) {
      throw Settings.invalid("tickets.ping-role-id");
    }
    var raw = Settings.get(b, "whois.allowed-role-ids", List.of());
    if (!(raw instanceof List<?> entries) || entries.size() > 100) {
      throw Settings.invalid("whois.allowed-role-ids");
    }
    var roles = new LinkedHashSet<String>();
    for (var entry : entries) {
      // Empty strings are skipped, as in the other role lists.
      if (entry instanceof String blank && blank.isEmpty()) {
        continue;
      }
      if (!(entry instanceof String id) || !Settings.snowflake(id) || id.equals(guild)
          || managedRoleIds.contains(id)) {
        throw Settings.invalid("whois.allowed-role-ids");
      }
      roles.add(id);
    }
    return new FeatureSettings(
        new Tickets(ticketsOn, channel, Settings.bool(b, "tickets.private-threads", true), ping),
        new Whois(Settings.bool(b, "whois.enabled", false), roles));
  }
}
