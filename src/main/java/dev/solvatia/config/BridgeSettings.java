/*
 * Holds the bridge options for staff chat, bot presence, channel topic updates and blocked console
 * commands, read and checked from a configuration map. read throws Settings.invalid with the
 * offending key when a check fails; this includes a staff channel id that is the same as the
 * console, panel, chat or ticket channel. root reduces a command line to its lowercase root name,
 * and both read and blocked use it, so the stored names and the tested commands are always
 * compared in the same form.
 */
package dev.solvatia.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public record BridgeSettings(BridgeSettings.StaffChat staffChat, BridgeSettings.Presence presence,
    BridgeSettings.Topic topic, Set<String> blockedCommands) {
  public record StaffChat(boolean enabled, String channel) {}

  public record Presence(boolean enabled, String type) {}

  public record Topic(boolean enabled, String channel, int intervalMinutes) {}

  public static final List<String> ACTIVITIES =
      List.of("playing", "watching", "listening", "competing");

  public BridgeSettings {
    // Stored as an unmodifiable copy; Set.copyOf rejects null elements.
    blockedCommands = Set.copyOf(blockedCommands);
  }

  public static BridgeSettings defaults() {
    // Every feature is off, and no commands are blocked.
    return new BridgeSettings(new StaffChat(false, ""), new Presence(false, "watching"),
        new Topic(false, "", 10), Set.of());
  }

  /**
   * "/Minecraft:Say hi" strips to "Minecraft:Say", lowercases to "minecraft:say" and returns
   * "say"; "/" alone or "minecraft:" returns an empty string.
   */
  public static String root(String command) {
    var root = command.strip();
    if (root.startsWith("/")) {
      root = root.substring(1);
    }
    root = root.split(" ", 2)[0].toLowerCase(Locale.ROOT);
    var namespace = root.lastIndexOf(':');
    return namespace >= 0 ? root.substring(namespace + 1) : root;
  }

  public boolean blocked(String command) {
    // Matching is done on the root, so a blocked "say" also covers "/say x" and "minecraft:say".
    return !blockedCommands.isEmpty() && blockedCommands.contains(root(command));
  }

  public String topicChannel(String chat) {
    // A blank topic channel falls back to the chat channel.
    return topic.channel().isEmpty() ? chat : topic.channel();
  }

  public static BridgeSettings read(
      Map<String, Object> b, String console, String panel, String chat, String tickets) {
    var staffOn = Settings.bool(b, "staff-chat.enabled", false);
    var staff = Settings.id(b, "staff-chat.channel-id");
    // Enabling staff chat requires a channel id; an empty id skips the clash check below.
    if (staffOn && staff.isEmpty()) {
      throw Settings.invalid("staff-chat.channel-id");
    }
    if (!staff.isEmpty()
        && (staff.equals(console) || staff.equals(panel) || staff.equals(chat)
            || staff.equals(tickets))) {
      throw Settings.invalid("staff-chat.channel-id");
    }
    var type = Settings.choice(b, "presence.type", "watching", Set.copyOf(ACTIVITIES));
    var topicOn = Settings.bool(b, "channel-topic.enabled", false);
    var topic = Settings.id(b, "channel-topic.channel-id");
    // Follows the topicChannel fallback: an enabled topic needs either its own channel or a chat
    // channel.
    if (topicOn && topic.isEmpty() && chat.isEmpty()) {
      throw Settings.invalid("channel-topic.channel-id");
    }
    var raw = Settings.get(b, "console.commands.blocked-commands", List.of());
    // Anything that is not a list, or a list longer than 50 entries, is rejected.
    if (!(raw instanceof List<?> entries) || entries.size() > 50) {
      throw Settings.invalid("console.commands.blocked-commands");
    }
    var blocked = new LinkedHashSet<String>();
    for (var entry : entries) {
      // Only empty strings are skipped; whitespace-only strings fail the pattern after stripping,
      // and so does any other value that is not a string.
      if (entry instanceof String blank && blank.isEmpty()) {
        continue;
      }
      if (!(entry instanceof String name && name.strip().matches("/?[A-Za-z0-9_:.?-]{1,100}"))) {
        throw Settings.invalid("console.commands.blocked-commands");
      }
      var root = root(name);
      // The pattern allows "minecraft:", whose root is empty, so that case is rejected here.
      if (root.isEmpty()) {
        throw Settings.invalid("console.commands.blocked-commands");
      }
      // Duplicates such as "say" and "/SAY" collapse into one root.
      blocked.add(root);
    }
    return new BridgeSettings(
        new StaffChat(staffOn, staff), new Presence(Settings.bool(b, "presence.enabled", false), type),
        new Topic(topicOn, topic,
            Settings.number(b, "channel-topic.interval-minutes", 10, 10, 1440)),
        blocked);
  }
}
