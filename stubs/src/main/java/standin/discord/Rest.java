/*
 * A stand-in for Discord, not Discord: the REST routes of the loopback stand-in (JDK HttpServer),
 * each doing its work on DiscordStandIn's state.
 */
package standin.discord;

import static standin.discord.DiscordStandIn.BOT;
import static standin.discord.DiscordStandIn.GUILD;
import static standin.discord.DiscordStandIn.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Answers REST calls for a single guild from shared in-memory state; unlike Discord it sends no
 * rate-limit headers or 429 answers and ignores the guild id in guild routes, so any id reaches
 * the one guild.
 */
final class Rest {
    private final DiscordStandIn d;
    private final HttpServer server;
    private String[] args;

    /** A failure answered as Discord's JSON error. */
    private static final class Failure extends RuntimeException {
        final int status, code;
        Failure(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    private Rest(DiscordStandIn d, HttpServer server) { this.d = d; this.server = server; }

    static Rest open(DiscordStandIn d) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Rest rest = new Rest(d, server);
        server.createContext("/api/v10/", rest::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "discord-standin-rest");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return rest;
    }

    String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void close() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).replaceAll("/+$", "");
            String query = exchange.getRequestURI().getRawQuery();
            boolean open = path.startsWith("interactions/") || path.startsWith("webhooks/") || path.equals("gateway");
            if (!open && !("Bot " + d.token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Failure(401, 0, "401: Unauthorized");
            }
            JsonNode body = body(exchange);
            synchronized (d) {
                answer = route(exchange.getRequestMethod() + " " + path, body, query == null ? "" : query);
            }
        } catch (Failure failure) {
            status = failure.status;
            answer = JSON.createObjectNode().put("message", failure.getMessage()).put("code", failure.code);
        } catch (RuntimeException failure) {
            status = 400;
            answer = JSON.createObjectNode().put("message", String.valueOf(failure)).put("code", 50035);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = JSON.writeValueAsBytes(answer);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    /** JSON, or the payload_json part of a multipart body. */
    private static JsonNode body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        // Only the payload_json part is read, so uploaded files are dropped and never appear as
        // attachments, unlike Discord.
        if (type.startsWith("multipart/")) {
            int name = text.indexOf("name=\"payload_json\"");
            if (name < 0) return JSON.createObjectNode();
            int start = text.indexOf("\r\n\r\n", name) + 4;
            text = text.substring(start, text.indexOf("\r\n--", start));
        }
        return text.isBlank() ? JSON.createObjectNode() : JSON.readTree(text);
    }

    /** True when the request matches the pattern ("*" is one path segment); the segments go to args. */
    private boolean is(String request, String pattern) {
        String[] have = request.split("[ /]"), want = pattern.split("[ /]");
        if (have.length != want.length) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) found.add(have[i]);
            else if (!want[i].equals(have[i])) return false;
        }
        args = found.toArray(String[]::new);
        return true;
    }

    private JsonNode route(String r, JsonNode body, String query) {
        if (is(r, "GET gateway") || is(r, "GET gateway/bot")) {
            ObjectNode gateway = JSON.createObjectNode().put("url", d.gatewayUrl()).put("shards", 1);
            gateway.putObject("session_start_limit").put("total", 1000).put("remaining", 1000).put("reset_after", 0).put("max_concurrency", 1);
            return gateway;
        }
        if (is(r, "GET users/@me")) return d.bot;
        if (is(r, "GET users/*")) return known(d.users.get(args[0]), 10013, "Unknown User");
        if (is(r, "GET oauth2/applications/@me")) {
            ObjectNode app = JSON.createObjectNode().put("id", BOT).put("name", "SolvaTia").put("description", "").putNull("icon")
                    .put("bot_public", true).put("bot_require_code_grant", false).put("flags", 0).put("verify_key", "");
            app.set("owner", d.users.get(DiscordStandIn.OWNER));
            return app;
        }
        if (is(r, "GET guilds/*")) return d.guildJson(false);
        if (is(r, "GET guilds/*/roles")) return JSON.valueToTree(d.roles.values());
        if (is(r, "GET guilds/*/channels")) return JSON.valueToTree(d.channels.values().stream().filter(c -> c.has("guild_id")).toList());
        // Every member is returned at once; Discord defaults to one member, caps the limit at 1000
        // and pages with after.
        if (is(r, "GET guilds/*/members")) return JSON.valueToTree(d.members.values());
        if (is(r, "GET guilds/*/members/*")) return known(d.members.get(args[1]), 10007, "Unknown Member");
        if (is(r, "PATCH guilds/*/members/*")) return memberUpdate(args[1].equals("@me") ? BOT : args[1], body);
        if (is(r, "PUT guilds/*/members/*/roles/*") || is(r, "DELETE guilds/*/members/*/roles/*")) return role(args[1], args[2], r.startsWith("PUT"));
        // Kicking someone who is not a member answers 204 here, where Discord answers Unknown
        // Member.
        if (is(r, "DELETE guilds/*/members/*")) return kick(args[1], "kicked");
        if (is(r, "GET guilds/*/bans/*")) {
            if (!d.bans.contains(args[1])) throw new Failure(404, 10026, "Unknown Ban");
            return JSON.createObjectNode().putNull("reason").set("user", d.users.get(args[1]));
        }
        if (is(r, "PUT guilds/*/bans/*")) return ban(args[1], true);
        // Unbanning a user who is not banned succeeds and still dispatches the event here, where
        // Discord answers Unknown Ban.
        if (is(r, "DELETE guilds/*/bans/*")) return ban(args[1], false);
        if (is(r, "GET channels/*")) return channel(args[0]);
        if (is(r, "PATCH channels/*")) return channelUpdate(args[0], body);
        if (is(r, "POST channels/*/messages")) return send(args[0], body, d.bot, "");
        if (is(r, "GET channels/*/messages")) return history(args[0], query);
        if (is(r, "GET channels/*/messages/*")) return message(args[0], args[1]);
        if (is(r, "PATCH channels/*/messages/*")) return edit(message(args[0], args[1]), body);
        if (is(r, "DELETE channels/*/messages/*")) {
            ObjectNode gone = message(args[0], args[1]);
            d.messages.remove(args[1]);
            d.out.accept("[discord " + d.where(args[0]) + "] deleted message " + args[1]);
            d.gateway().dispatch("MESSAGE_DELETE", JSON.createObjectNode().put("id", args[1]).put("channel_id", args[0]).put("guild_id", GUILD), 1 << 9);
            return gone == null ? null : null;
        }
        // Reactions, typing and thread joins are accepted and dropped: nothing is stored and no
        // gateway event is sent, unlike Discord.
        if (r.startsWith("PUT channels/") && r.contains("/reactions/") || r.startsWith("DELETE channels/") && r.contains("/reactions/")
                || is(r, "POST channels/*/typing") || is(r, "PUT channels/*/thread-members/*")) return null;
        if (is(r, "POST channels/*/threads")) return thread(args[0], null, body);
        if (is(r, "POST channels/*/messages/*/threads")) return thread(args[0], args[1], body);
        // The public and private archived routes give the same unpaged list of every archived
        // child, regardless of thread type, unlike Discord.
        if (is(r, "GET channels/*/threads/archived/*") || is(r, "GET channels/*/users/@me/threads/archived/private")) {
            ObjectNode list = JSON.createObjectNode().put("has_more", false);
            ArrayNode threads = list.putArray("threads");
            list.putArray("members");
            d.channels.values().stream().filter(c -> c.path("parent_id").asText().equals(args[0]) && c.path("thread_metadata").path("archived").asBoolean()).forEach(threads::add);
            return list;
        }
        if (is(r, "POST channels/*/invites")) return invite(args[0], body);
        if (is(r, "GET channels/*/invites")) return JSON.valueToTree(d.invites.values().stream().filter(i -> i.path("channel").path("id").asText().equals(args[0])).toList());
        if (is(r, "GET invites/*")) return known(d.invites.get(args[0]), 10006, "Unknown Invite");
        if (is(r, "POST channels/*/webhooks")) return webhook(args[0], body);
        if (is(r, "GET channels/*/webhooks")) return JSON.valueToTree(d.webhooks.values().stream().filter(w -> w.path("channel_id").asText().equals(args[0])).toList());
        if (is(r, "GET guilds/*/webhooks")) return JSON.valueToTree(d.webhooks.values());
        if (is(r, "POST users/@me/channels")) return dm(body.path("recipient_id").asText());
        // Creating a command answers 200 even when it is new, where Discord answers 201.
        if (r.matches("(GET|PUT|POST) applications/[^/]+(/guilds/[^/]+)?/commands")) return commands(r.startsWith("GET"), r.startsWith("PUT"), body);
        if (r.matches("(PATCH|DELETE) applications/[^/]+(/guilds/[^/]+)?/commands/[^/]+")) return command(r.startsWith("DELETE"), r.substring(r.lastIndexOf('/') + 1), body);
        if (is(r, "POST interactions/*/*/callback")) return callback(interaction(args[0], args[1]), body);
        // A webhook execution always returns the message here, while Discord answers 204 unless
        // the request asks to wait.
        if (is(r, "POST webhooks/*/*")) return d.webhooks.containsKey(args[0]) ? execute(args[0], args[1], body) : followup(byToken(args[1]), body);
        if (is(r, "PATCH webhooks/*/*/messages/*") || is(r, "GET webhooks/*/*/messages/*") || is(r, "DELETE webhooks/*/*/messages/*")) {
            return original(r.substring(0, r.indexOf(' ')), byToken(args[1]), args[2], body);
        }
        if (is(r, "DELETE webhooks/*") || is(r, "DELETE webhooks/*/*")) { d.webhooks.remove(args[0]); return null; }
        d.out.accept("[discord] unhandled route " + r);
        throw new Failure(404, 0, "404: Not Found");
    }

    private static ObjectNode known(ObjectNode value, int code, String message) {
        if (value == null) throw new Failure(404, code, message);
        return value;
    }

    private ObjectNode channel(String id) { return known(d.channels.get(id), 10003, "Unknown Channel"); }

    private ObjectNode message(String channel, String id) {
        channel(channel);
        ObjectNode message = d.messages.get(id);
        if (message == null || !message.path("channel_id").asText().equals(channel)) throw new Failure(404, 10008, "Unknown Message");
        return message;
    }

    private ObjectNode send(String channel, JsonNode body, ObjectNode author, String how) {
        channel(channel);
        ObjectNode message = d.store(channel, body, author);
        d.print(message, how);
        return message;
    }

    private ObjectNode edit(ObjectNode message, JsonNode body) {
        DiscordStandIn.apply(message, body);
        message.put("edited_timestamp", DiscordStandIn.now());
        d.print(message, " edit");
        return message;
    }

    /**
     * Only before and limit are honored; after and around are ignored and the limit is not checked
     * against Discord's range of 1 to 100.
     */
    private JsonNode history(String channel, String query) {
        channel(channel);
        Map<String, String> params = new java.util.HashMap<>();
        for (String pair : query.split("&")) if (pair.contains("=")) params.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        List<JsonNode> list = new ArrayList<>(d.messages(channel));
        Collections.reverse(list);
        String before = params.get("before");
        if (before != null) list.removeIf(m -> Long.parseLong(m.path("id").asText()) >= Long.parseLong(before));
        return JSON.valueToTree(list.subList(0, Math.min(list.size(), Integer.parseInt(params.getOrDefault("limit", "50")))));
    }

    private ObjectNode memberUpdate(String user, JsonNode body) {
        ObjectNode member = known(d.members.get(user), 10007, "Unknown Member");
        if (body.has("nick")) {
            member.set("nick", body.get("nick"));
            d.out.accept("[discord] nickname of " + DiscordStandIn.name(member.get("user")) + " set to " + body.get("nick").asText("(none)"));
        }
        if (body.has("roles")) member.set("roles", body.get("roles").deepCopy());
        memberChanged(member);
        return member;
    }

    void memberChanged(ObjectNode member) {
        d.gateway().dispatch("GUILD_MEMBER_UPDATE", member.deepCopy().put("guild_id", GUILD), 1 << 1);
    }

    JsonNode role(String user, String role, boolean add) {
        ObjectNode member = known(d.members.get(user), 10007, "Unknown Member");
        known(d.roles.get(role), 10011, "Unknown Role");
        ArrayNode held = member.withArray("roles");
        for (int i = held.size() - 1; i >= 0; i--) if (held.get(i).asText().equals(role)) held.remove(i);
        if (add) held.add(role);
        d.out.accept("[discord] role " + d.roles.get(role).path("name").asText() + (add ? " added to " : " removed from ") + DiscordStandIn.name(member.get("user")));
        memberChanged(member);
        return null;
    }

    JsonNode kick(String user, String how) {
        ObjectNode member = d.members.remove(user);
        if (member == null) return null;
        d.out.accept("[discord] " + DiscordStandIn.name(member.get("user")) + " " + how);
        d.gateway().dispatch("GUILD_MEMBER_REMOVE", JSON.createObjectNode().put("guild_id", GUILD).set("user", member.get("user")), 1 << 1);
        return null;
    }

    JsonNode ban(String user, boolean add) {
        ObjectNode who = d.users.getOrDefault(user, DiscordStandIn.user(user, user, false));
        if (add) { d.bans.add(user); kick(user, "banned"); } else { d.bans.remove(user); d.out.accept("[discord] " + DiscordStandIn.name(who) + " unbanned"); }
        d.gateway().dispatch(add ? "GUILD_BAN_ADD" : "GUILD_BAN_REMOVE", JSON.createObjectNode().put("guild_id", GUILD).set("user", who), 1 << 2);
        return null;
    }

    /**
     * Only name, topic, slowmode, archived and locked are applied; other fields Discord accepts
     * are dropped.
     */
    private JsonNode channelUpdate(String id, JsonNode body) {
        ObjectNode channel = channel(id);
        for (String field : List.of("name", "topic", "rate_limit_per_user")) if (body.has(field)) channel.set(field, body.get(field));
        for (String field : List.of("archived", "locked")) if (body.has(field)) channel.withObjectProperty("thread_metadata").set(field, body.get(field));
        d.out.accept("[discord " + d.where(id) + "] channel changed: " + body);
        d.gateway().dispatch(channel.has("thread_metadata") ? "THREAD_UPDATE" : "CHANNEL_UPDATE", channel, 0);
        return channel;
    }

    private JsonNode thread(String parent, String message, JsonNode body) {
        channel(parent);
        String id = message != null ? message : d.snowflake();
        ObjectNode thread = JSON.createObjectNode().put("id", id).put("guild_id", GUILD).put("parent_id", parent)
                .put("type", body.path("type").asInt(11)).put("name", body.path("name").asText("thread")).put("owner_id", BOT)
                .put("member_count", 1).put("message_count", 0).put("total_message_sent", 0).put("rate_limit_per_user", 0).put("flags", 0);
        thread.putObject("thread_metadata").put("archived", false).put("locked", false).put("archive_timestamp", DiscordStandIn.now())
                .put("auto_archive_duration", body.path("auto_archive_duration").asInt(1440)).put("invitable", body.path("invitable").asBoolean(true));
        d.channels.put(id, thread);
        d.out.accept("[discord " + d.where(parent) + "] thread #" + thread.path("name").asText() + " " + id + " created" + (thread.path("type").asInt() == 12 ? " (private)" : ""));
        d.gateway().dispatch("THREAD_CREATE", thread.deepCopy().put("newly_created", true), 0);
        return thread;
    }

    private JsonNode invite(String channel, JsonNode body) {
        ObjectNode target = channel(channel);
        String code = Long.toString(Long.parseLong(d.snowflake()) % 2_000_000_000L, 36) + "sI";
        ObjectNode invite = JSON.createObjectNode().put("type", 0).put("code", code).put("uses", 0)
                .put("max_uses", body.path("max_uses").asInt(0)).put("max_age", body.path("max_age").asInt(86400))
                .put("temporary", false).put("created_at", DiscordStandIn.now());
        invite.set("guild", d.guildJson(false));
        invite.putObject("channel").put("id", channel).put("name", target.path("name").asText()).put("type", 0);
        invite.set("inviter", d.bot);
        d.invites.put(code, invite);
        d.out.accept("[discord " + d.where(channel) + "] invite https://discord.gg/" + code + " created");
        return invite;
    }

    private JsonNode webhook(String channel, JsonNode body) {
        channel(channel);
        String id = d.snowflake();
        ObjectNode hook = JSON.createObjectNode().put("id", id).put("type", 1).put("channel_id", channel).put("guild_id", GUILD)
                .put("name", body.path("name").asText("webhook")).putNull("avatar").put("token", "wtoken" + id).putNull("application_id");
        hook.set("user", d.bot);
        d.webhooks.put(id, hook);
        d.out.accept("[discord " + d.where(channel) + "] webhook " + hook.path("name").asText() + " created");
        return hook;
    }

    private JsonNode execute(String id, String token, JsonNode body) {
        ObjectNode hook = d.webhooks.get(id);
        if (!hook.path("token").asText().equals(token)) throw new Failure(401, 50027, "Invalid Webhook Token");
        ObjectNode author = DiscordStandIn.user(id, body.path("username").asText(hook.path("name").asText()), true);
        ObjectNode message = send(hook.path("channel_id").asText(), body, author, " webhook");
        message.put("webhook_id", id);
        return message;
    }

    private JsonNode dm(String recipient) {
        for (ObjectNode channel : d.channels.values()) {
            if (channel.path("type").asInt() == 1 && channel.path("recipients").path(0).path("id").asText().equals(recipient)) return channel;
        }
        ObjectNode user = known(d.users.get(recipient), 10013, "Unknown User");
        ObjectNode channel = JSON.createObjectNode().put("id", d.snowflake()).put("type", 1).putNull("last_message_id").put("flags", 0);
        channel.putArray("recipients").add(user);
        d.channels.put(channel.path("id").asText(), channel);
        return channel;
    }

    private JsonNode commands(boolean list, boolean replace, JsonNode body) {
        if (list) return JSON.valueToTree(d.commands.values());
        if (replace) d.commands.clear();
        ArrayNode saved = JSON.createArrayNode();
        for (JsonNode item : body.isArray() ? body : JSON.createArrayNode().add(body)) saved.add(save((ObjectNode) item.deepCopy()));
        d.out.accept("[discord] commands registered: " + String.join(", ", d.commands.keySet()));
        return replace ? saved : saved.get(0);
    }

    private ObjectNode save(ObjectNode command) {
        ObjectNode old = d.commands.get(command.path("name").asText());
        command.put("id", old != null ? old.path("id").asText() : d.snowflake()).put("application_id", BOT).put("guild_id", GUILD)
                .put("version", d.snowflake()).put("type", command.path("type").asInt(1)).put("description", command.path("description").asText(""))
                .put("nsfw", command.path("nsfw").asBoolean(false));
        if (!command.has("options")) command.putArray("options");
        if (!command.has("default_member_permissions")) command.putNull("default_member_permissions");
        if (!command.has("contexts")) command.putArray("contexts").add(0);
        if (!command.has("integration_types")) command.putArray("integration_types").add(0);
        d.commands.put(command.path("name").asText(), command);
        return command;
    }

    private JsonNode command(boolean delete, String id, JsonNode body) {
        ObjectNode found = d.commands.values().stream().filter(c -> c.path("id").asText().equals(id)).findFirst()
                .orElseThrow(() -> new Failure(404, 10063, "Unknown application command"));
        d.commands.remove(found.path("name").asText());
        if (delete) return null;
        found.setAll((ObjectNode) body);
        return save(found);
    }

    private DiscordStandIn.Interaction interaction(String id, String token) {
        DiscordStandIn.Interaction interaction = d.interactions.get(id);
        if (interaction == null || !interaction.token.equals(token)) throw new Failure(404, 10062, "Unknown interaction");
        return interaction;
    }

    private DiscordStandIn.Interaction byToken(String token) {
        return d.interactions.values().stream().filter(i -> i.token.equals(token)).findFirst()
                .orElseThrow(() -> new Failure(404, 10015, "Unknown Webhook"));
    }

    /**
     * No three-second or fifteen-minute limits are enforced, so an interaction can be answered at
     * any time, unlike Discord.
     */
    private JsonNode callback(DiscordStandIn.Interaction interaction, JsonNode body) {
        if (interaction.acknowledged) throw new Failure(400, 40060, "Interaction has already been acknowledged.");
        interaction.acknowledged = true;
        JsonNode data = body.path("data");
        String who = DiscordStandIn.name(d.memberJson(interaction.member).get("user"));
        switch (body.path("type").asInt()) {
            case 4, 5 -> {
                ObjectNode message = d.store(interaction.channel, body.path("type").asInt() == 5 ? JSON.createObjectNode().put("flags", data.path("flags").asInt()) : data, d.bot);
                message.put("interaction_member", interaction.member);
                interaction.original = message;
                if (body.path("type").asInt() == 4) {
                    print(message, who);
                    interaction.answered(message.deepCopy(), false);
                }
            }
            case 7 -> {
                if (interaction.message == null) throw new Failure(400, 50035, "No message to update");
                interaction.answered(edit(interaction.message, data).deepCopy(), false);
            }
            case 9 -> {
                ObjectNode modal = (ObjectNode) data.deepCopy();
                DiscordStandIn.number(modal.path("components"), new int[]{1});
                modal.put("channel", interaction.channel);
                d.modals.put(interaction.member, modal);
                d.out.accept("[discord modal for " + who + "] \"" + modal.path("title").asText() + "\" " + modal.path("custom_id").asText()
                        + " " + DiscordStandIn.render(JSON.createObjectNode().set("components", modal.path("components"))));
                interaction.answered(modal, true);
            }
            default -> { }
        }
        return null;
    }

    private void print(ObjectNode message, String who) {
        boolean ephemeral = (message.path("flags").asInt() & 64) != 0;
        d.out.accept("[discord " + d.where(message.path("channel_id").asText()) + " reply to " + who + (ephemeral ? " (ephemeral)" : "")
                + " " + message.path("id").asText() + "] " + DiscordStandIn.render(message));
    }

    /** The first followup after a deferred reply fills the deferred message (keeping its ephemeral flag), as Discord does. */
    private JsonNode followup(DiscordStandIn.Interaction interaction, JsonNode body) {
        ObjectNode message = interaction.original;
        if (message != null && interaction.replies().isEmpty()) {
            int ephemeral = message.path("flags").asInt() & 64;
            DiscordStandIn.apply(message, body);
            message.put("flags", message.path("flags").asInt() | ephemeral);
        } else {
            message = d.store(interaction.channel, body, d.bot);
        }
        message.put("interaction_member", interaction.member);
        print(message, DiscordStandIn.name(d.memberJson(interaction.member).get("user")));
        interaction.answered(message.deepCopy(), false);
        return message;
    }

    private JsonNode original(String method, DiscordStandIn.Interaction interaction, String id, JsonNode body) {
        ObjectNode message = id.equals("@original") ? interaction.original : d.messages.get(id);
        if (message == null) throw new Failure(404, 10008, "Unknown Message");
        // Deleting through the interaction webhook sends no MESSAGE_DELETE, unlike the channel
        // route above and Discord.
        if (method.equals("DELETE")) { d.messages.remove(message.path("id").asText()); return null; }
        if (method.equals("GET")) return message;
        interaction.answered(edit(message, body).deepCopy(), false);
        return message;
    }
}
