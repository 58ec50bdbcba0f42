/*
 * A stand-in for Discord, not Discord: a small loopback (127.0.0.1 only) replacement of Discord's REST
 * API and gateway, written from what the JDA client sends, for driving the plug-in by hand and in tests.
 * It keeps one guild with its channels, roles, members (with their boosts), messages (with their components),
 * interactions, webhooks, bans, invites and registered commands, and prints whatever the bot does.
 *
 * Default guild state (fixed ids):
 *   guild   100000000000000100 "Stand-in Guild" (owner: Owner)
 *   #general 100000000000000200, #panel 100000000000000201,
 *   #console 100000000000000202 (private: @everyone denied VIEW_CHANNEL)
 *   roles   @everyone = guild id, Member 100000000000000300, Staff 100000000000000301,
 *           SolvaTia (the bot's managed role, Administrator, top) 100000000000000302
 *   users   bot "SolvaTia" 100000000000000400, member "Owner" 100000000000000401 (Staff)
 * A short number given as a member id (e.g. 7) stands for 100000000000000500 + n; members, channels
 * and roles may also be named instead of given by id.
 */
package standin.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class DiscordStandIn implements AutoCloseable {
    public static final String GUILD = "100000000000000100";
    public static final String GENERAL = "100000000000000200", PANEL = "100000000000000201", CONSOLE = "100000000000000202";
    public static final String ROLE_MEMBER = "100000000000000300", ROLE_STAFF = "100000000000000301", ROLE_BOT = "100000000000000302";
    public static final String BOT = "100000000000000400", OWNER = "100000000000000401";
    static final long VIEW = 1024, EVERYONE = 1 | 64 | VIEW | 2048 | 16384 | 32768 | 65536 | (1L << 26) | (1L << 31) | (1L << 35) | (1L << 38);
    static final ObjectMapper JSON = new ObjectMapper();

    final String token;
    volatile Consumer<String> out;
    final Map<String, ObjectNode> channels = new LinkedHashMap<>(), roles = new LinkedHashMap<>(), members = new LinkedHashMap<>();
    final Map<String, ObjectNode> messages = new LinkedHashMap<>(), webhooks = new LinkedHashMap<>(), invites = new LinkedHashMap<>();
    final Map<String, ObjectNode> commands = new LinkedHashMap<>(), modals = new LinkedHashMap<>(), users = new LinkedHashMap<>();
    final Map<String, Interaction> interactions = new LinkedHashMap<>();
    final Set<String> bans = new LinkedHashSet<>();
    final ObjectNode bot;
    private final AtomicLong sequence = new AtomicLong();
    volatile boolean privileged = true;
    private Rest rest;
    Gateway gateway() { return gateway; }
    private Gateway gateway;

    /** One interaction sent to the bot, with what the bot answered (replies, edits, followups, a modal). */
    public static final class Interaction {
        final String id, token, member, channel;
        final ObjectNode message;
        final List<JsonNode> replies = new ArrayList<>();
        ObjectNode original, modal;
        boolean acknowledged;

        Interaction(String id, String token, String member, String channel, ObjectNode message) {
            this.id = id; this.token = token; this.member = member; this.channel = channel; this.message = message;
        }

        public String id() { return id; }
        public synchronized List<JsonNode> replies() { return List.copyOf(replies); }
        public synchronized JsonNode modal() { return modal; }

        /** Waits until the bot answered (a reply, an edit or a modal); the last answer, or null on timeout. */
        public synchronized JsonNode awaitReply(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (replies.isEmpty() && modal == null && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            return replies.isEmpty() ? modal : replies.get(replies.size() - 1);
        }

        synchronized void answered(JsonNode reply, boolean isModal) {
            if (isModal) modal = (ObjectNode) reply; else replies.add(reply);
            notifyAll();
        }
    }

    private DiscordStandIn(String token, Consumer<String> out) {
        this.token = token;
        this.out = out;
        bot = user(BOT, "SolvaTia", true);
        role(GUILD, "@everyone", 0, EVERYONE, false);
        role(ROLE_MEMBER, "Member", 1, EVERYONE, false);
        role(ROLE_STAFF, "Staff", 2, EVERYONE | 2 | 4 | 32 | 8192, false);
        role(ROLE_BOT, "SolvaTia", 3, 8, true).set("tags", JSON.createObjectNode().put("bot_id", BOT));
        channel(GENERAL, "general", 0);
        channel(PANEL, "panel", 1);
        channel(CONSOLE, "console", 2).withArray("permission_overwrites")
                .add(JSON.createObjectNode().put("id", GUILD).put("type", 0).put("allow", "0").put("deny", Long.toString(VIEW)));
        member(BOT, bot, List.of(ROLE_BOT));
        member(OWNER, user(OWNER, "Owner", false), List.of(ROLE_STAFF));
    }

    /** Starts REST and gateway on loopback ports; the bot must present this token. */
    public static DiscordStandIn start(String token, Consumer<String> out) throws Exception {
        DiscordStandIn standIn = new DiscordStandIn(token, out == null ? System.out::println : out);
        standIn.gateway = Gateway.open(standIn);
        standIn.rest = Rest.open(standIn);
        return standIn;
    }

    public static DiscordStandIn start(String token) throws Exception { return start(token, null); }

    /** For the system property solvatia.discord.url, e.g. http://127.0.0.1:PORT. */
    public String baseUrl() { return rest.url(); }

    public String gatewayUrl() { return gateway.url(); }

    /** Where the stand-in prints what happens (e.g. the server console once it runs). */
    public void printTo(Consumer<String> printer) { out = printer; }

    @Override
    public void close() throws Exception {
        rest.close();
        gateway.stop(1000);
    }

    // ---- Java API for tests ----------------------------------------------------------------

    /** Adds (or replaces) a member; the id may be short (see the header). Returns the full id. */
    public synchronized String addMember(String id, String name, String... roleIds) {
        String full = memberId(id);
        List<String> held = new ArrayList<>();
        for (String role : roleIds) held.add(roleId(role));
        ObjectNode member = member(full, user(full, name, false), held);
        // An id already in the map is overwritten and announced as a fresh join, with a new
        // joined_at and no nickname or boost; Discord announces changes to a member already in the
        // guild with GUILD_MEMBER_UPDATE, not GUILD_MEMBER_ADD.
        gateway().dispatch("GUILD_MEMBER_ADD", member.deepCopy().put("guild_id", GUILD), 1 << 1);
        return full;
    }

    /** Adds a role without permissions at position 1 (above @everyone); returns its id. */
    public synchronized String addRole(String name) {
        ObjectNode role = role(snowflake(), name, 1, 0, false);
        gateway().dispatch("GUILD_ROLE_CREATE", JSON.createObjectNode().put("guild_id", GUILD).set("role", role.deepCopy()), 1);
        return role.path("id").asText();
    }

    /** Gives a member a role, or takes it, by hand (as the member's Discord page does). */
    public synchronized void role(String member, String role, boolean add) { rest.role(resolveMember(member), roleId(role), add); }

    /** Starts (premium_since now) or ends a member's server boost. */
    public synchronized void boost(String member, boolean start) {
        ObjectNode json = memberJson(resolveMember(member));
        if (start) json.put("premium_since", now()); else json.putNull("premium_since");
        out.accept("[discord] " + name(json.get("user")) + (start ? " boosts the server" : " stops boosting the server"));
        rest.memberChanged(json);
    }

    /** The member leaves the guild. */
    public synchronized void leave(String member) { rest.kick(resolveMember(member), "left"); }

    /** Adds a text channel (private: @everyone denied VIEW_CHANNEL); returns its id. */
    public synchronized String addChannel(String name, boolean hidden) {
        ObjectNode channel = channel(snowflake(), name, channels.size());
        if (hidden) channel.withArray("permission_overwrites")
                .add(JSON.createObjectNode().put("id", GUILD).put("type", 0).put("allow", "0").put("deny", Long.toString(VIEW)));
        gateway().dispatch("CHANNEL_CREATE", channel, 0);
        return channel.path("id").asText();
    }

    /** Posts a message as a member, as if typed in Discord: a first word reply:<messageId> replies, words file:<name> attach files. */
    public synchronized ObjectNode say(String channel, String member, String text) {
        ObjectNode author = memberJson(resolveMember(member));
        String id = channelId(channel);
        ObjectNode body = JSON.createObjectNode();
        ArrayNode files = body.putArray("attachments");
        List<String> words = new ArrayList<>(List.of(text.split(" ")));
        if (words.get(0).startsWith("reply:") && messages.containsKey(words.get(0).substring(6))) {
            body.set("referenced_message", messages.get(words.remove(0).substring(6)).deepCopy());
            body.putObject("message_reference").put("type", 0).put("message_id", body.path("referenced_message").path("id").asText())
                    .put("channel_id", id).put("guild_id", GUILD);
        }
        for (String word : List.copyOf(words)) if (word.startsWith("file:") && words.remove(word)) {
            String file = snowflake(), name = word.substring(5);
            // Discord reports a file's real byte size, and real dimensions for images; here every
            // attachment has size 1, and any name ending in .png is always 64 by 64.
            ObjectNode attached = files.addObject().put("id", file).put("filename", name).put("size", 1)
                    .put("url", "https://cdn.discordapp.com/attachments/" + id + "/" + file + "/" + name)
                    .put("proxy_url", "https://media.discordapp.net/attachments/" + id + "/" + file + "/" + name);
            if (name.endsWith(".png")) attached.put("content_type", "image/png").put("width", 64).put("height", 64);
        }
        ObjectNode message = store(id, body.put("content", String.join(" ", words)), (ObjectNode) author.get("user"));
        print(message, "");
        return message;
    }

    /** Clicks a button on a stored message ("-" or a channel: the newest one carrying that custom id). */
    public Interaction click(String messageId, String member, String customId) {
        synchronized (this) {
            String user = resolveMember(member);
            ObjectNode message = messages.containsKey(messageId) ? messages.get(messageId) : newestWith(messageId, user, customId);
            if (message == null || !buttons(message).contains(customId)) throw new IllegalArgumentException("no message with button " + customId);
            // Discord sends the clicked component's own type and, for a select menu, the chosen
            // values; here every click goes out as a button (type 2) with no values, although
            // buttons() matches any custom_id found in the message.
            ObjectNode data = JSON.createObjectNode().put("custom_id", customId).put("component_type", 2);
            return interact(3, user, message.path("channel_id").asText(), data, message);
        }
    }

    /** Submits the modal last opened for the member, with values by field custom id. */
    public Interaction submitModal(String member, String customId, Map<String, String> values) {
        synchronized (this) {
            String user = resolveMember(member);
            ObjectNode modal = modals.remove(user);
            if (modal == null || !customId.equals("-") && !modal.path("custom_id").asText().equals(customId)) {
                throw new IllegalArgumentException("no open modal " + customId + " for " + user);
            }
            ArrayNode rows = JSON.createArrayNode();
            for (JsonNode row : modal.path("components")) {
                JsonNode input = row.has("component") ? row.get("component") : row.path("components").path(0);
                ObjectNode filled = JSON.createObjectNode().put("type", 4).put("id", input.path("id").asInt())
                        .put("custom_id", input.path("custom_id").asText()).put("value", values.getOrDefault(input.path("custom_id").asText(), ""));
                ObjectNode wrapper = JSON.createObjectNode().put("type", row.path("type").asInt()).put("id", row.path("id").asInt());
                if (row.has("component")) wrapper.set("component", filled); else wrapper.putArray("components").add(filled);
                rows.add(wrapper);
            }
            ObjectNode data = JSON.createObjectNode().put("custom_id", modal.path("custom_id").asText());
            data.set("components", rows);
            return interact(5, user, modal.path("channel").asText(GENERAL), data, null);
        }
    }

    /** Runs a slash command as a member in a channel (null: #general); options are strings. */
    public synchronized Interaction slash(String member, String channel, String name, Map<String, String> options) {
        ObjectNode command = commands.get(name);
        // Discord only lets members run commands the bot registered; here an unknown name still
        // runs, with a fresh snowflake as its id.
        ObjectNode data = JSON.createObjectNode().put("id", command == null ? snowflake() : command.path("id").asText())
                .put("name", name).put("type", 1).put("guild_id", GUILD);
        ArrayNode list = data.putArray("options");
        // Discord sends each option with the type the command declared; here every option is type
        // 3, a string, whatever was declared.
        options.forEach((key, value) -> list.add(JSON.createObjectNode().put("name", key).put("type", 3).put("value", value)));
        return interact(2, resolveMember(member), channel == null ? GENERAL : channelId(channel), data, null);
    }

    /** The channel's messages, oldest first (ephemeral replies are not in channels). */
    public synchronized List<JsonNode> messages(String channel) {
        String id = channelId(channel);
        List<JsonNode> list = new ArrayList<>();
        for (ObjectNode message : messages.values()) {
            if (message.path("channel_id").asText().equals(id) && (message.path("flags").asInt() & 64) == 0) list.add(message.deepCopy());
        }
        return list;
    }

    /** Deletes a message, as a member with Manage Messages does. */
    public synchronized void delete(String id) {
        ObjectNode gone = messages.remove(id);
        if (gone == null) throw new IllegalArgumentException("unknown message " + id);
        String channel = gone.path("channel_id").asText();
        out.accept("[discord " + where(channel) + "] deleted message " + id);
        gateway().dispatch("MESSAGE_DELETE", JSON.createObjectNode().put("id", id).put("channel_id", channel).put("guild_id", GUILD), 1 << 9);
    }

    public synchronized JsonNode message(String id) { return messages.containsKey(id) ? messages.get(id).deepCopy() : null; }

    public synchronized Set<String> roles(String member) {
        Set<String> held = new LinkedHashSet<>();
        memberJson(resolveMember(member)).path("roles").forEach(role -> held.add(role.asText()));
        return held;
    }

    public synchronized String nickname(String member) { return memberJson(resolveMember(member)).path("nick").asText(null); }

    public synchronized boolean banned(String member) { return bans.contains(memberId(member)); }

    /** Bans (kicking the member) or unbans a user, as a moderator does in Discord; the bot gets the gateway event. */
    public synchronized void ban(String member, boolean add) {
        String id = memberId(member);
        for (var entry : users.entrySet()) if (entry.getValue().path("username").asText().equalsIgnoreCase(member)) id = entry.getKey();
        if (!users.containsKey(id)) throw new IllegalArgumentException("unknown user " + member);
        rest.ban(id, add);
    }

    public synchronized Map<String, JsonNode> commands() { return Collections.unmodifiableMap(new LinkedHashMap<>(commands)); }

    /** When false, an IDENTIFY asking for privileged intents is closed with 4014, as Discord does. */
    public void privilegedIntents(boolean allowed) { privileged = allowed; }

    /** True once a bot session is identified on the gateway. */
    public boolean connected() { return gateway.identified() > 0; }

    /** Visible text of a message, with components as [button "label" custom_id]. */
    public static String render(JsonNode message) {
        List<String> parts = new ArrayList<>();
        if (!message.path("content").asText().isEmpty()) parts.add(message.path("content").asText());
        for (JsonNode embed : message.path("embeds")) {
            for (String field : List.of("title", "description")) if (embed.has(field)) parts.add(embed.get(field).asText());
            if (embed.has("author")) parts.add("(" + embed.path("author").path("name").asText() + ")");
            if (embed.has("color")) parts.add(String.format("[#%06X]", embed.path("color").asInt()));
            for (JsonNode f : embed.path("fields")) parts.add(f.path("name").asText() + ": " + f.path("value").asText());
        }
        components(message.path("components"), parts);
        return String.join(" ", parts);
    }

    private static void components(JsonNode list, List<String> parts) {
        for (JsonNode component : list) {
            switch (component.path("type").asInt()) {
                case 2 -> parts.add("[button \"" + component.path("label").asText() + "\" "
                        + component.path("custom_id").asText(component.path("url").asText()) + (component.path("disabled").asBoolean() ? " disabled]" : "]"));
                case 4 -> parts.add("[input \"" + component.path("label").asText() + "\" " + component.path("custom_id").asText() + "]");
                case 10 -> parts.add(component.path("content").asText());
                case 18 -> parts.add("[input \"" + component.path("label").asText() + "\" " + component.path("component").path("custom_id").asText() + "]");
                default -> { }
            }
            components(component.path("components"), parts);
            if (component.has("accessory")) components(JSON.createArrayNode().add(component.get("accessory")), parts);
        }
    }

    // ---- console ---------------------------------------------------------------------------

    /** One console line after the word "discord". */
    public void command(String line) {
        String[] words = line.strip().split("\\s+");
        try {
            switch (words[0]) {
                case "member" -> out.accept("[discord] member " + addMember(words[1], words[2], tail(words, 3)) + " " + words[2]);
                case "channel" -> out.accept("[discord] channel #" + words[1] + " " + addChannel(words[1], words.length > 2 && words[2].equals("private")));
                case "say" -> say(words[1], words[2], String.join(" ", tail(words, 3)));
                case "click" -> click(words[1], words[2], words[3]);
                case "modal" -> submitModal(words[1], words[2], pairs(tail(words, 3)));
                case "slash" -> {
                    boolean channel = words.length > 3 && words[3].startsWith("#");
                    slash(words[1], channel ? words[3] : null, words[2], pairs(tail(words, channel ? 4 : 3)));
                }
                case "intents" -> privilegedIntents(words[1].equals("on"));
                case "delete" -> delete(words[1]);
                case "role" -> out.accept("[discord] role " + words[1] + " " + addRole(words[1]));
                case "give", "take" -> role(words[1], words[2], words[0].equals("give"));
                case "boost" -> boost(words[1], words[2].equals("on"));
                case "leave" -> leave(words[1]);
                case "ban", "unban" -> ban(words[1], words[0].equals("ban"));
                case "channels" -> listing();
                case "history" -> {
                    List<JsonNode> list = messages(words[1]);
                    for (JsonNode message : list.subList(Math.max(0, list.size() - (words.length > 2 ? Integer.parseInt(words[2]) : 10)), list.size())) {
                        out.accept("  " + message.path("id").asText() + " " + name(message.path("author")) + ": " + render(message));
                    }
                }
                default -> out.accept("discord member <id> <name> [role...] | say <channel> <member> <text> | click <messageId|-|channel> <member> <customId>"
                        + " | modal <member> <customId|-> <field>=<value>... | slash <member> <name> [#channel] [opt=value...]"
                        + " | channel <name> [private] | channels | history <channel> [n] | delete <messageId> | intents <on|off>"
                        + " | role <name> | give|take <member> <role> | boost <member> <on|off> | leave <member> | ban <member> | unban <member>");
            }
        } catch (RuntimeException failure) {
            out.accept("[discord] " + failure.getMessage());
        }
    }

    private synchronized void listing() {
        channels.values().forEach(c -> out.accept("  #" + c.path("name").asText() + " " + c.path("id").asText() + (c.path("type").asInt() == 0 ? "" : " type " + c.path("type").asInt())
                + (c.path("topic").isTextual() ? " topic \"" + c.path("topic").asText() + "\"" : "")));
        roles.values().forEach(r -> out.accept("  role " + r.path("name").asText() + " " + r.path("id").asText()));
        members.values().forEach(m -> out.accept("  member " + m.path("user").path("username").asText() + " " + m.path("user").path("id").asText() + " roles " + m.path("roles")));
        out.accept("  bot presence: " + gateway.presence());
    }

    private static String[] tail(String[] words, int from) {
        return from >= words.length ? new String[0] : java.util.Arrays.copyOfRange(words, from, words.length);
    }

    private static Map<String, String> pairs(String[] words) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String word : words) values.put(word.substring(0, Math.max(0, word.indexOf('='))), word.substring(word.indexOf('=') + 1));
        return values;
    }

    // ---- state helpers (guarded by this) ---------------------------------------------------

    String snowflake() {
        // Discord fills the low 22 bits with worker, process and a 12-bit increment; here they
        // hold one shared counter masked to 22 bits, so ids made in the same millisecond stay
        // distinct until that counter wraps.
        return Long.toString(((System.currentTimeMillis() - 1420070400000L) << 22) | (sequence.incrementAndGet() & 0x3FFFFF));
    }

    static String now() { return Instant.now().toString(); }

    static ObjectNode user(String id, String name, boolean isBot) {
        ObjectNode user = JSON.createObjectNode().put("id", id).put("username", name).put("global_name", name)
                .put("discriminator", "0").putNull("avatar").put("bot", isBot);
        return user;
    }

    private ObjectNode role(String id, String name, int position, long permissions, boolean managed) {
        ObjectNode role = JSON.createObjectNode().put("id", id).put("name", name).put("position", position)
                .put("permissions", Long.toString(permissions)).put("color", 0).put("hoist", false)
                .put("managed", managed).put("mentionable", false).put("flags", 0);
        role.putObject("colors").put("primary_color", 0).putNull("secondary_color").putNull("tertiary_color");
        roles.put(id, role);
        return role;
    }

    private ObjectNode channel(String id, String name, int position) {
        ObjectNode channel = JSON.createObjectNode().put("id", id).put("type", 0).put("guild_id", GUILD).put("name", name)
                .put("position", position).putNull("topic").put("nsfw", false).putNull("parent_id")
                .put("rate_limit_per_user", 0).put("flags", 0);
        channel.putArray("permission_overwrites");
        channels.put(id, channel);
        return channel;
    }

    private ObjectNode member(String id, ObjectNode user, List<String> held) {
        ObjectNode member = JSON.createObjectNode();
        member.set("user", user);
        ArrayNode list = member.putArray("roles");
        held.forEach(list::add);
        member.putNull("nick").put("joined_at", now()).put("deaf", false).put("mute", false).put("flags", 0)
                .put("pending", false).putNull("premium_since").putNull("avatar").putNull("communication_disabled_until");
        members.put(id, member);
        users.put(id, user);
        return member;
    }

    ObjectNode memberJson(String id) {
        ObjectNode member = members.get(id);
        if (member == null) throw new IllegalArgumentException("unknown member " + id);
        return member;
    }

    long permissions(String member) {
        long bits = Long.parseLong(roles.get(GUILD).path("permissions").asText());
        for (JsonNode role : memberJson(member).path("roles")) {
            ObjectNode known = roles.get(role.asText());
            if (known != null) bits |= Long.parseLong(known.path("permissions").asText());
        }
        return (bits & 8) != 0 || member.equals(OWNER) ? -1L >>> 1 : bits;
    }

    ObjectNode guildJson(boolean full) {
        ObjectNode guild = JSON.createObjectNode().put("id", GUILD).put("name", "Stand-in Guild").put("owner_id", OWNER)
                .putNull("icon").put("afk_timeout", 300).put("verification_level", 0).put("default_message_notifications", 0)
                .put("explicit_content_filter", 0).put("mfa_level", 0).put("premium_tier", 0).put("nsfw_level", 0)
                .put("preferred_locale", "en-US").put("system_channel_flags", 0).put("member_count", members.size());
        guild.putArray("features");
        guild.set("roles", JSON.valueToTree(roles.values()));
        guild.putArray("emojis");
        guild.putArray("stickers");
        if (!full) return guild;
        guild.put("unavailable", false).put("large", false).put("joined_at", now());
        ArrayNode list = guild.putArray("channels"), threads = guild.putArray("threads");
        // Discord lists every non-thread channel under channels, categories and voice included;
        // here only type 0 goes there, and any other channel that has a parent_id field, even a
        // null one, and is not archived goes under threads.
        channels.values().forEach(c -> { if (c.path("type").asInt() == 0) list.add(c); else if (c.has("parent_id") && !c.path("thread_metadata").path("archived").asBoolean()) threads.add(c); });
        guild.set("members", JSON.valueToTree(members.values()));
        for (String empty : List.of("guild_scheduled_events", "voice_states", "presences", "stage_instances")) guild.putArray(empty);
        return guild;
    }

    /** Stores a new message in a channel (echoing content, embeds, components, flags) and announces it. */
    ObjectNode store(String channelId, JsonNode body, ObjectNode author) {
        ObjectNode message = JSON.createObjectNode().put("id", snowflake()).put("type", 0).put("channel_id", channelId);
        if (channels.containsKey(channelId) && channels.get(channelId).has("guild_id")) message.put("guild_id", GUILD);
        message.set("author", author);
        message.put("content", "").put("flags", 0).put("timestamp", now()).putNull("edited_timestamp").put("tts", false)
                .put("mention_everyone", false).put("pinned", false);
        for (String list : List.of("embeds", "components", "mentions", "mention_roles", "attachments")) message.putArray(list);
        apply(message, body);
        ArrayNode mentions = message.putArray("mentions");
        members.forEach((id, member) -> { if (message.path("content").asText().matches("(?s).*<@!?" + id + ">.*")) mentions.add(member.get("user")); });
        // Roles named as <@&id> in the text ping when allowed_mentions lets them (no allowed_mentions: all may).
        ArrayNode pinged = message.putArray("mention_roles");
        JsonNode allowed = body.path("allowed_mentions");
        // Discord takes role pings from the content only; render also holds embed titles,
        // descriptions, fields and component labels, so a <@&id> in any of those pings here too.
        String text = render(message);
        roles.keySet().forEach(id -> { if (text.contains("<@&" + id + ">") && (allowed.isMissingNode()
                || allowed.path("parse").toString().contains("\"roles\"") || allowed.path("roles").toString().contains("\"" + id + "\""))) pinged.add(id); });
        messages.put(message.path("id").asText(), message);
        ObjectNode event = message.deepCopy();
        // Discord also sends MESSAGE_CREATE for posts whose author is no member, such as webhook
        // messages; this dispatches only when the channel is in the guild, the author is a stored
        // member and the message is not ephemeral (flag 64).
        if (message.has("guild_id") && members.containsKey(author.path("id").asText()) && (message.path("flags").asInt() & 64) == 0) {
            event.set("member", members.get(author.path("id").asText()).deepCopy().without("user"));
            gateway().dispatch("MESSAGE_CREATE", event, 1 << 9);
        }
        return message;
    }

    /** Copies the sent fields onto a stored message; component ids are numbered as Discord does. */
    static void apply(ObjectNode message, JsonNode body) {
        if (body.has("content")) message.put("content", body.path("content").asText(""));
        if (body.has("referenced_message")) message.put("type", 19).set("referenced_message", body.get("referenced_message"));
        if (body.has("referenced_message")) message.set("message_reference", body.get("message_reference"));
        for (String field : List.of("embeds", "components", "attachments")) {
            if (body.has(field)) message.set(field, body.get(field).isNull() ? JSON.createArrayNode() : body.get(field).deepCopy());
        }
        if (body.has("flags")) message.put("flags", body.path("flags").asInt());
        // Discord answers every sent embed with its type.
        for (JsonNode embed : message.path("embeds")) if (embed.isObject() && !embed.has("type")) ((ObjectNode) embed).put("type", "rich");
        number(message.path("components"), new int[]{1});
    }

    static void number(JsonNode node, int[] next) {
        if (node.isArray()) { node.forEach(child -> number(child, next)); return; }
        if (!node.isObject()) return;
        if (node.has("type") && !node.has("id")) ((ObjectNode) node).put("id", next[0]++);
        for (String child : List.of("components", "component", "accessory")) if (node.has(child)) number(node.get(child), next);
    }

    Interaction interact(int type, String member, String channelId, ObjectNode data, ObjectNode message) {
        ObjectNode channel = channels.get(channelId);
        if (channel == null) throw new IllegalArgumentException("unknown channel " + channelId);
        String id = snowflake(), tokenValue = "itoken" + id;
        Interaction interaction = new Interaction(id, tokenValue, member, channelId, message);
        interactions.put(id, interaction);
        // Discord sends the user's chosen locale and the guild's; both are fixed to en-US here, as
        // is the attachment size limit, and app_permissions comes from permissions(BOT), so
        // channel overwrites are left out there as well.
        ObjectNode event = JSON.createObjectNode().put("id", id).put("application_id", BOT).put("type", type).put("token", tokenValue)
                .put("version", 1).put("guild_id", GUILD).put("channel_id", channelId).put("locale", "en-US").put("guild_locale", "en-US")
                .put("app_permissions", Long.toString(permissions(BOT))).put("context", 0).put("attachment_size_limit", 10485760);
        event.putObject("guild").put("id", GUILD).put("locale", "en-US").putArray("features");
        event.set("channel", channel);
        event.set("member", memberJson(member).deepCopy().put("permissions", Long.toString(permissions(member))));
        event.set("data", data);
        if (message != null) event.set("message", message);
        event.putArray("entitlements");
        event.putObject("authorizing_integration_owners").put("0", GUILD);
        gateway().dispatch("INTERACTION_CREATE", event, 0);
        out.accept("[discord] " + name(memberJson(member).get("user")) + " " + (type == 3 ? "clicks " + data.path("custom_id").asText()
                : type == 5 ? "submits " + data.path("custom_id").asText() : "runs /" + data.path("name").asText()));
        return interaction;
    }

    private ObjectNode newestWith(String where, String member, String customId) {
        String channel = where.equals("-") ? null : channelId(where);
        List<ObjectNode> list = new ArrayList<>(messages.values());
        Collections.reverse(list);
        for (ObjectNode message : list) {
            boolean ephemeral = (message.path("flags").asInt() & 64) != 0;
            if ((channel == null || message.path("channel_id").asText().equals(channel)) && buttons(message).contains(customId)
                    && (!ephemeral || member.equals(message.path("interaction_member").asText()))) return message;
        }
        return null;
    }

    private static List<String> buttons(JsonNode message) {
        return message.findValuesAsText("custom_id");
    }

    String memberId(String id) {
        return id.matches("[0-9]{1,16}") ? Long.toString(100000000000000500L + Long.parseLong(id)) : id;
    }

    String resolveMember(String given) {
        String id = memberId(given);
        if (members.containsKey(id)) return id;
        for (var entry : members.entrySet()) if (entry.getValue().path("user").path("username").asText().equalsIgnoreCase(given)) return entry.getKey();
        throw new IllegalArgumentException("unknown member " + given);
    }

    String channelId(String given) {
        String name = given.startsWith("#") ? given.substring(1) : given;
        if (channels.containsKey(name)) return name;
        for (ObjectNode channel : channels.values()) if (channel.path("name").asText().equalsIgnoreCase(name)) return channel.path("id").asText();
        throw new IllegalArgumentException("unknown channel " + given);
    }

    String roleId(String given) {
        if (roles.containsKey(given)) return given;
        for (ObjectNode role : roles.values()) if (role.path("name").asText().equalsIgnoreCase(given)) return role.path("id").asText();
        throw new IllegalArgumentException("unknown role " + given);
    }

    static String name(JsonNode user) { return "@" + user.path("username").asText(); }

    String where(String channelId) {
        ObjectNode channel = channels.get(channelId);
        if (channel == null) return "channel " + channelId;
        if (channel.path("type").asInt() == 1) return "DM " + name(channel.path("recipients").path(0));
        return "#" + channel.path("name").asText();
    }

    /** Prints a message the bot (or anyone) posted, edited or answered. */
    void print(JsonNode message, String how) {
        out.accept("[discord " + where(message.path("channel_id").asText()) + how + " " + message.path("id").asText() + "] "
                + (message.path("author").path("id").asText().equals(BOT) ? "" : "<" + message.path("author").path("username").asText() + "> ")
                + render(message) + (message.path("mention_roles").isEmpty() ? "" : " (pings " + String.join(", ", roleNames(message.path("mention_roles"))) + ")"));
    }

    private List<String> roleNames(JsonNode ids) {
        List<String> names = new ArrayList<>();
        ids.forEach(id -> names.add("@" + roles.get(id.asText()).path("name").asText()));
        return names;
    }
}
