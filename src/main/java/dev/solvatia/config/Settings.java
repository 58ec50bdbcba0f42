/*
 * Turns two nested option maps, c and b, into one immutable record, checking each value it reads
 * directly with typed helpers that throw an IllegalArgumentException naming the dotted path. read
 * first runs cross-field checks on channel ids, the role list and the token. It then builds the
 * sub-settings in an order where later ones receive ids already checked by earlier ones.
 * needsRestart and the two intent methods derive answers from a built record, and the public
 * helpers snowflake, get and invalid are available to code elsewhere.
 */
package dev.solvatia.config;

import dev.solvatia.language.Messages;

import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record Settings(String prefix, String language, String serverName, String invite,
                       boolean linking, int codeLength, int codeExpiry, int cooldown,
                       int attempts, int attemptWindow, int confirmationTimeout,
                       boolean botEnabled, String token, String tokenSource, String guild,
                       String botLanguage, String botPrefix, boolean prefixEnabled,
                       String activity, String panelChannel, boolean consoleEnabled,
                       String consoleChannel, boolean commandsEnabled, boolean administrator,
                       Set<String> roles, String panelImage, boolean updateChecks,
                       ChatSettings chat, RoleSettings roleSync, BoostSettings boostRewards,
                       boolean panelEnabled,
                       CommunitySettings community, LinkRewardSettings linkRewards,
                       ToolsSettings tools, GiveawaySettings giveaways, AccountSettings accounts,
                       IntegrationSettings integrations, ModerationSettings moderation,
                       FeatureSettings features, BridgeSettings bridge) {
  /**
   * Only the two language values are shown, so the token never appears when a record is printed or
   * logged.
   */
  @Override public String toString() {
    return "Settings[language=" + language + ", botLanguage=" + botLanguage
        + ", token=REDACTED]";
  }

  /**
   * True when any of the listed values differs from other; a change to any field not listed here
   * leaves the result false.
   */
  public boolean needsRestart(Settings other) {
    return !token.equals(other.token) || !guild.equals(other.guild)
        || !botLanguage.equals(other.botLanguage) || prefixEnabled != other.prefixEnabled
        || commandsEnabled != other.commandsEnabled
        || chat.toMinecraft() != other.chat.toMinecraft()
        || memberIntentRequested() != other.memberIntentRequested()
        || moderation.banFromDiscord() != other.moderation.banFromDiscord()
        || features.tickets().enabled() != other.features.tickets().enabled()
        || features.whois().enabled() != other.features.whois().enabled()
        || bridge.staffChat().enabled() != other.bridge.staffChat().enabled();
  }

  /**
   * True when any one of these five flags is set.
   */
  public boolean contentIntentRequested() {
    return prefixEnabled || commandsEnabled || chat.toMinecraft()
        || features.tickets().enabled() || bridge.staffChat().enabled();
  }

  public boolean memberIntentRequested() {
    // && binds tighter than ||, so this reads as (role sync enabled and member events on) or boost
    // rewards enabled.
    return roleSync.enabled() && roleSync.memberEvents() || boostRewards.enabled();
  }

  public static Settings read(Map<String, Object> c, Map<String, Object> b, String environment) {
    // The results are discarded; these calls only make sure config-version is 1 or 2 in both maps,
    // and an absent key counts as 1.
    number(c, "config-version", 1, 1, 2);
    number(b, "config-version", 1, 1, 2);
    String lang = choice(c, "lang", "auto", Messages.CHOICES);
    String invite = string(c, "discord.invite-url", "");
    validateInvite(invite);
    String panel = id(b, "panel.channel-id");
    String console = id(b, "console.channel-id");
    // id returns "" for an unset channel, so two unset channels do not count as the same channel.
    if (!panel.isEmpty() && panel.equals(console)) {
      throw invalid("console.channel-id");
    }
    Object raw = get(b, "console.commands.allowed-role-ids", List.of());
    // Anything that is not a list, or a list of more than 100 entries, is rejected. Empty strings
    // are skipped, every other entry must be a snowflake string, and the HashSet drops repeated
    // ids.
    if (!(raw instanceof List<?> list) || list.size() > 100) {
      throw invalid("console.commands.allowed-role-ids");
    }
    Set<String> roles = new HashSet<>();
    for (Object v : list) {
      if (v instanceof String blank && blank.isEmpty()) {
        continue;
      }
      if (!(v instanceof String s) || !snowflake(s)) {
        throw invalid("console.commands.allowed-role-ids");
      }
      roles.add(s);
    }
    String token = string(b, "token", "");
    String source = "file";
    // A non-blank environment value replaces the file token, and source records which of the two
    // won.
    if (environment != null && !environment.isBlank()) {
      token = environment;
      source = "environment";
    }
    // An empty token passes this check; only length above 512 or a control character fails.
    if (token.length() > 512 || token.chars().anyMatch(Character::isISOControl)) {
      throw invalid("token");
    }
    String guild = id(b, "guild-id");
    // The order matters: chat needs the panel and console ids, role sync needs the guild and role
    // set, features needs the chat channel and managed role ids, and the bridge built last needs
    // the ticket channel.
    ChatSettings chat = ChatSettings.read(b, panel, console);
    RoleSettings roleSync = RoleSettings.read(b, guild, roles);
    FeatureSettings features = FeatureSettings.read(b, console, panel, chat.channel(),
        roleSync.managedIds(), guild);
    // Arguments are positional and must follow the component order of the record; bot.prefix
    // accepts only "dy!".
    return new Settings(
        bounded(c, "prefix", "&7[&9DyDiscord&7]", 128),
        lang, bounded(c, "server-name", "Minecraft Server", 100), invite,
        bool(c, "linking.enabled", true), number(c, "linking.code-length", 6, 6, 16),
        number(c, "linking.code-expiry-seconds", 300, 30, 900),
        number(c, "linking.generation-cooldown-seconds", 30, 5, 300),
        number(c, "linking.max-attempts", 5, 1, 10),
        number(c, "linking.attempt-window-seconds", 300, 30, 900),
        number(c, "linking.confirmation-timeout-seconds", 30, 10, 120),
        bool(b, "enabled", false), token, source, id(b, "guild-id"), botLanguage(b, lang),
        choice(b, "bot.prefix", "dy!", Set.of("dy!")),
        bool(b, "bot.prefix-commands-enabled", true), "", panel,
        bool(b, "console.enabled", false),
        console, bool(b, "console.commands.enabled", true),
        bool(b, "console.commands.allow-administrator", true), Set.copyOf(roles),
        image(b), bool(c, "updates.enabled", true),
        chat, roleSync,
        BoostSettings.read(b), bool(b, "panel.enabled", true),
        CommunitySettings.read(c, b), LinkRewardSettings.read(c, b),
        ToolsSettings.read(c, b), GiveawaySettings.read(b),
        AccountSettings.read(b), IntegrationSettings.read(c, b),
        ModerationSettings.read(c, b, console), features,
        BridgeSettings.read(b, console, panel, chat.channel(), features.tickets().channel()));
  }

  private static String botLanguage(Map<String, Object> values, String game) {
    String selected = choice(values, "bot.language", "auto", Messages.CHOICES);
    // "auto" falls back to the game language, and to "en" when that is also "auto": bot "auto"
    // with game "auto" gives "en", while bot "auto" with game X gives X.
    return selected.equals("auto") ? game.equals("auto") ? "en" : game : selected;
  }

  /**
   * A non-empty value must be https with a host, no user info and no explicit port, within 2048
   * characters. URI.create reports bad syntax as IllegalArgumentException, which is turned into
   * the same path error.
   */
  private static String image(Map<String, Object> values) {
    String value = bounded(values, "panel.image-url", "", 2048);
    if (value.isEmpty()) {
      return value;
    }
    try {
      URI uri = URI.create(value);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null
          || uri.getRawUserInfo() != null || uri.getPort() != -1
          || value.chars().anyMatch(Character::isISOControl)) {
        throw invalid("panel.image-url");
      }
      return value;
    } catch (IllegalArgumentException e) {
      throw invalid("panel.image-url");
    }
  }

  public static void validateInvite(String value) {
    if (value.isEmpty()) {
      return;
    }
    try {
      URI u = new URI(value);
      String p = u.getRawPath();
      if (value.length() > 200 || !"https".equals(u.getScheme()) || u.getUserInfo() != null
          || u.getPort() != -1 || u.getQuery() != null || u.getFragment() != null
          || (!"discord.gg".equals(u.getHost()) || !p.matches("/[A-Za-z0-9-]{2,64}"))
          && (!"discord.com".equals(u.getHost()) || !p.matches("/invite/[A-Za-z0-9-]{2,64}"))) {
        throw invalid("discord.invite-url");
      }
    } catch (URISyntaxException e) {
      throw invalid("discord.invite-url");
    }
  }

  public static boolean snowflake(String s) {
    // The regex allows 17 to 20 digits with no leading zero, and bitLength keeps the value below
    // 2^64: 99999999999999999999 matches the regex but is rejected here.
    return s != null && s.matches("[1-9][0-9]{16,19}") && new BigInteger(s).bitLength() <= 64;
  }

  /**
   * Walks the dotted path one map level at a time, so "a.b" reads the "b" entry of the map stored
   * under "a". The fallback is returned when a key is missing or a step is not a map, but a key
   * present with a null value returns null, which the typed helpers below then reject.
   */
  public static Object get(Map<String, Object> map, String path, Object fallback) {
    Object v = map;
    for (String k : path.split("\\.")) {
      if (!(v instanceof Map<?, ?> m) || !m.containsKey(k)) {
        return fallback;
      }
      v = m.get(k);
    }
    return v;
  }

  /**
   * A missing key yields the default; a present value that is not a String, null included, is an
   * error.
   */
  static String string(Map<String, Object> m, String p, String d) {
    Object v = get(m, p, d);
    if (v instanceof String s) {
      return s;
    }
    throw invalid(p);
  }

  static String bounded(Map<String, Object> m, String p, String d, int limit) {
    String s = string(m, p, d);
    // The limit counts UTF-16 chars as returned by length.
    if (s.length() > limit || s.chars().anyMatch(Character::isISOControl)) {
      throw invalid(p);
    }
    return s;
  }

  static String id(Map<String, Object> m, String p) {
    // Empty means unset and is allowed; any other value must be a snowflake.
    String s = string(m, p, "");
    if (!s.isEmpty() && !snowflake(s)) {
      throw invalid(p);
    }
    return s;
  }

  /**
   * The default must also be in values, or a missing key fails.
   */
  static String choice(Map<String, Object> m, String p, String d, Set<String> values) {
    String s = string(m, p, d);
    if (!values.contains(s)) {
      throw invalid(p);
    }
    return s;
  }

  /**
   * Only a real Boolean passes, so a string such as "true" is rejected.
   */
  static boolean bool(Map<String, Object> m, String p, boolean d) {
    Object v = get(m, p, d);
    if (v instanceof Boolean b) {
      return b;
    }
    throw invalid(p);
  }

  static int number(Map<String, Object> m, String p, int d, int min, int max) {
    Object v = get(m, p, d);
    // Comparing doubleValue with intValue rejects fractions and values outside int range: 2.5
    // becomes 2 and fails, 6.0 passes as 6, and a Long of 2^32 becomes 0 and fails.
    if (!(v instanceof Number n) || n.doubleValue() != n.intValue()
        || n.intValue() < min || n.intValue() > max) {
      throw invalid(p);
    }
    return n.intValue();
  }

  /**
   * Returns rather than throws, so callers write throw invalid(...) and the compiler sees that
   * branch end.
   */
  public static IllegalArgumentException invalid(String path) {
    return new IllegalArgumentException("Invalid setting: " + path);
  }
}
