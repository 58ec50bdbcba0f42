/*
 * Holds the chat bridge options: the channel, the two relay directions, event messages and their
 * embed colors, webhook avatar, attachments, mentions and blocked words. read checks each value
 * from the configuration map, throwing Settings.invalid with the offending key, and builds the
 * full record. The nine-argument constructor fills every other field with fixed defaults. Colors
 * are written as "#RRGGBB" and stored as ints.
 */
package dev.solvatia.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record ChatSettings(String channel,
    boolean toDiscord,
    boolean toMinecraft,
    boolean join,
    boolean quit,
    boolean death,
    int joinColor,
    int quitColor,
    int deathColor,
    boolean firstJoin,
    int firstJoinColor,
    boolean advancement,
    int advancementColor,
    boolean webhook,
    String avatar,
    boolean attachments,
    boolean mentions,
    List<String> blockedWords) {
  /**
   * Default avatar template; {uuid} is a placeholder in the address.
   */
  public static final String AVATAR = "https://mc-heads.net/avatar/{uuid}/64";

  public ChatSettings {
    // Stored as an unmodifiable copy; List.copyOf rejects null elements.
    blockedWords = List.copyOf(blockedWords);
  }

  public ChatSettings(String channel, boolean toDiscord, boolean toMinecraft, boolean join,
      boolean quit, boolean death, int joinColor, int quitColor, int deathColor) {
    // Turns off first-join, advancement, webhook, attachments and mentions, uses the default
    // avatar and no blocked words; the two int literals fill the first-join and advancement color
    // fields.
    this(channel, toDiscord, toMinecraft, join, quit, death, joinColor, quitColor, deathColor,
        false, 5636095, false, 16755200, false, AVATAR, false, false, List.of());
  }

  public static ChatSettings read(Map<String, Object> values, String panel, String console) {
    var channel = Settings.id(values, "chat.channel-id");
    // An empty id means no chat channel and skips the clash check with the panel and console
    // channels.
    if (!channel.isEmpty() && (channel.equals(panel) || channel.equals(console))) {
      throw Settings.invalid("chat.channel-id");
    }
    var avatar = Settings.string(values, "chat.webhook.avatar-url", AVATAR).trim();
    if (!avatar.matches("https://\\S{1,500}")) {
      throw Settings.invalid("chat.webhook.avatar-url");
    }
    // Both relay directions and the join, quit and death messages default to on; every other flag
    // defaults to off.
    return new ChatSettings(channel, Settings.bool(values, "chat.minecraft-to-discord", true),
        Settings.bool(values, "chat.discord-to-minecraft", true),
        Settings.bool(values, "chat.events.join.enabled", true),
        Settings.bool(values, "chat.events.quit.enabled", true),
        Settings.bool(values, "chat.events.death.enabled", true),
        color(values, "join", "#55AA55"), color(values, "quit", "#AAAAAA"),
        color(values, "death", "#FF5555"),
        Settings.bool(values, "chat.events.first-join.enabled", false),
        color(values, "first-join", "#55FFFF"),
        Settings.bool(values, "chat.events.advancement.enabled", false),
        color(values, "advancement", "#FFAA00"),
        Settings.bool(values, "chat.webhook.enabled", false), avatar,
        Settings.bool(values, "chat.attachments", false),
        Settings.bool(values, "chat.mentions", false), words(values));
  }

  private static List<String> words(Map<String, Object> values) {
    var raw = Settings.get(values, "chat.blocked-words", List.of());
    // Anything that is not a list, or a list of more than 100 entries, is rejected.
    if (!(raw instanceof List<?> entries) || entries.size() > 100) {
      throw Settings.invalid("chat.blocked-words");
    }
    var words = new LinkedHashSet<String>();
    for (var entry : entries) {
      // Whitespace-only strings are skipped, unlike BridgeSettings, which skips only empty ones.
      if (entry instanceof String blank && blank.isBlank()) {
        continue;
      }
      // Length is measured after stripping, but the control-character test covers the whole
      // string, so a word ending in a tab or newline is rejected.
      if (!(entry instanceof String word && word.strip().length() <= 64
          && !word.chars().anyMatch(Character::isISOControl))) {
        throw Settings.invalid("chat.blocked-words");
      }
      // Stored stripped and lowercased, so " Bad" and "BAD" collapse into one entry "bad".
      words.add(word.strip().toLowerCase(Locale.ROOT));
    }
    return List.copyOf(words);
  }

  private static int color(Map<String, Object> values, String event, String fallback) {
    var path = "chat.events." + event + ".color";
    var text = Settings.string(values, path, fallback);
    // Exactly '#' and six hex digits: "#FF5555" becomes parseInt("FF5555", 16) = 16733525, while
    // "#FFF" is rejected.
    if (!text.matches("#[0-9a-fA-F]{6}")) {
      throw Settings.invalid(path);
    }
    return Integer.parseInt(text.substring(1), 16);
  }
}
