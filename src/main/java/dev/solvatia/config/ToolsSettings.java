package dev.solvatia.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Operator notices: the startup notice and its channel come from bot.yml, the templates and
 * schedules from config.yml. Both sit under a top-level "notices" section.
 */
public record ToolsSettings(boolean startup, String channel, boolean scheduled,
    List<ToolsSettings.Schedule> schedules, Map<String, String> templates) {
  /** A record, so Notices can keep due times across reloads by value. */
  public record Schedule(String template, String target, long seconds) {}

  public static final Set<String> TARGETS = Set.of("both", "minecraft", "discord");
  /** These exact texts are swapped for the localized notice-<name> messages by Notices. */
  static final Map<String, String> DEFAULTS = Map.of(
      "maintenance", "Maintenance will begin shortly.",
      "restart", "The server will restart shortly.");

  public ToolsSettings {
    schedules = List.copyOf(schedules);
    templates = Map.copyOf(templates);
  }

  public static ToolsSettings read(Map<String, Object> c, Map<String, Object> b) {
    for (var values : List.of(c, b)) {
      if (!(Settings.get(values, "notices", Map.of()) instanceof Map<?, ?>)) {
        throw Settings.invalid("notices");
      }
    }
    var channel = Settings.id(b, "notices.channel-id");
    if (!channel.isEmpty() && (channel.equals(Settings.id(b, "panel.channel-id"))
        || channel.equals(Settings.id(b, "console.channel-id")))) {
      throw Settings.invalid("notices.channel-id");
    }
    // The two defaults always exist; configured templates may replace their text.
    var templates = new LinkedHashMap<String, String>(DEFAULTS);
    if (!(Settings.get(c, "notices.templates", Map.of()) instanceof Map<?, ?> configured)
        || configured.size() > 20) {
      throw Settings.invalid("notices.templates");
    }
    for (var entry : configured.entrySet()) {
      if (!(entry.getKey() instanceof String name) || !name.matches("[a-z0-9_-]{1,32}")
          || !(entry.getValue() instanceof String text) || text.isBlank() || text.length() > 1000
          || text.chars().anyMatch(Character::isISOControl)) {
        throw Settings.invalid("notices.templates");
      }
      templates.put(name, text);
    }
    var raw = Settings.get(c, "notices.schedules", List.of());
    if (!(raw instanceof List<?> entries) || entries.size() > 20) {
      throw Settings.invalid("notices.schedules");
    }
    // Identical schedules would share one due time, so they collapse into one.
    var schedules = new LinkedHashSet<Schedule>();
    for (var entry : entries) {
      try {
        @SuppressWarnings("unchecked")
        var item = (Map<String, Object>) entry;
        var template = Settings.string(item, "template", "");
        var target = Settings.choice(item, "target", "both", TARGETS);
        // 5 minutes to 7 days (10,080 minutes, the longest suspension).
        var minutes = Settings.number(item, "interval-minutes", 60, 5, 10080);
        if (!templates.containsKey(template)) {
          throw Settings.invalid("template");
        }
        schedules.add(new Schedule(template, target, minutes * 60L));
      } catch (ClassCastException | IllegalArgumentException error) {
        // Reported under the list's own path; a non-map entry fails the cast.
        throw Settings.invalid("notices.schedules");
      }
    }
    return new ToolsSettings(
        Settings.bool(b, "notices.startup", false),
        channel,
        Settings.bool(c, "notices.scheduled", false),
        List.copyOf(schedules),
        templates);
  }
}
