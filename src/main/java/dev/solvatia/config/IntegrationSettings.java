/*
 * Groups integration toggles, a status-card channel and a plugin-log channel with the set of
 * events to forward. read takes the toggles from one map and the channels and events from the
 * other, rejecting an enabled status card without a channel and any status or log channel equal to
 * the console channel; logs then decides per event.
 */
package dev.solvatia.config;

import java.util.Map;
import java.util.Set;

public record IntegrationSettings(
    boolean placeholders,
    boolean metrics,
    boolean statusCard,
    String statusChannel,
    int statusInterval,
    String logChannel,
    Set<String> logEvents) {
  public static final java.util.List<String> EVENTS =
      java.util.List.of(
          "dyclaim.claims",
          "dyclaim.trust",
          "dyclaim.transfers",
          "dyrtp.teleports",
          "dyhomes.warps",
          "dyhomes.public-homes",
          "dyhomes.teleports");
  /**
   * Events here are off unless explicitly enabled; both defaults and read rely on it.
   */
  static final java.util.Set<String> QUIET = java.util.Set.of("dyhomes.teleports");

  public IntegrationSettings {
    logEvents = Set.copyOf(logEvents);
  }

  public static IntegrationSettings defaults() {
    var events = new java.util.HashSet<>(EVENTS);
    events.removeAll(QUIET);
    return new IntegrationSettings(true, true, false, "", 60, "", events);
  }

  /**
   * True only when a log channel is set and the event is enabled; e.g. dyclaim.claims enabled with
   * an empty channel gives false.
   */
  public boolean logs(String event) {
    return !logChannel.isEmpty() && logEvents.contains(event);
  }

  public static IntegrationSettings read(Map<String, Object> c, Map<String, Object> b) {
    var status = Settings.id(b, "status-card.channel-id");
    var logs = Settings.id(b, "plugin-logs.channel-id");
    var console = Settings.id(b, "console.channel-id");
    var card = Settings.bool(b, "status-card.enabled", false);
    if (card && status.isEmpty()) {
      throw Settings.invalid("status-card.channel-id");
    }
    if (!status.isEmpty() && status.equals(console)) {
      throw Settings.invalid("status-card.channel-id");
    }
    if (!logs.isEmpty() && logs.equals(console)) {
      throw Settings.invalid("plugin-logs.channel-id");
    }
    var events = new java.util.HashSet<String>();
    for (var event : EVENTS) {
      // Each event reads plugin-logs.<event>, e.g. plugin-logs.dyrtp.teleports, passing true as
      // the default for every event except those in QUIET.
      if (Settings.bool(b, "plugin-logs." + event, !QUIET.contains(event))) events.add(event);
    }
    return new IntegrationSettings(
        Settings.bool(c, "integrations.placeholderapi", true),
        Settings.bool(c, "metrics.enabled", true),
        card,
        status,
        Settings.number(b, "status-card.interval-seconds", 60, 30, 3600),
        logs,
        events);
  }
}
