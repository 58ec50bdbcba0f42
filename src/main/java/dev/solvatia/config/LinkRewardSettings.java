/*
 * Holds the link-reward commands and the two welcome toggles read from the bot map. read first
 * rejects link-rewards or link-welcome when present but not mappings, then validates the command
 * list by wrapping it as boost-rewards.commands and passing it through BoostSettings.read, so both
 * features share one rule set, with its errors reported under link-rewards.commands.
 */
package dev.solvatia.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record LinkRewardSettings(
    boolean enabled,
    List<String> commands,
    boolean welcomeMinecraft,
    boolean welcomeDiscord) {
  public LinkRewardSettings {
    commands = List.copyOf(commands);
  }

  public static LinkRewardSettings disabled() {
    return new LinkRewardSettings(false, List.of(), false, false);
  }

  public static LinkRewardSettings read(
      Map<String, Object> config, Map<String, Object> bot) {
    if (!(Settings.get(bot, "link-rewards", Map.of()) instanceof Map<?, ?>)) {
      throw Settings.invalid("link-rewards");
    }
    if (!(Settings.get(bot, "link-welcome", Map.of()) instanceof Map<?, ?>)) {
      throw Settings.invalid("link-welcome");
    }
    List<String> commands;
    try {
      var reward = new HashMap<String, Object>();
      reward.put("commands", Settings.get(bot, "link-rewards.commands", List.of()));
      commands = BoostSettings.read(Map.of("boost-rewards", reward)).commands();
    } catch (IllegalArgumentException error) {
      throw Settings.invalid("link-rewards.commands");
    }
    return new LinkRewardSettings(
        Settings.bool(bot, "link-rewards.enabled", false),
        commands,
        Settings.bool(bot, "link-welcome.minecraft", false),
        Settings.bool(bot, "link-welcome.discord", false));
  }

  /**
   * Commands are withheld from the string form, so logging these settings does not print them.
   */
  @Override
  public String toString() {
    return "LinkRewardSettings[enabled="
        + enabled
        + ", commands=REDACTED]";
  }
}
