/*
 * A stand-in for Discord, not Discord: the gateway of the loopback stand-in (Java-WebSocket), with
 * HELLO, IDENTIFY -> READY + GUILD_CREATE, heartbeat acks and dispatches filtered by intents.
 */
package standin.discord;

import static standin.discord.DiscordStandIn.JSON;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves one guild to each loopback connection and, unlike Discord, never closes a socket for
 * missed heartbeats; the privileged intents are allowed or refused together by one flag, not one
 * by one.
 */
final class Gateway extends WebSocketServer {
    private static final long PRIVILEGED = (1 << 1) | (1 << 8) | (1 << 15);
    private final DiscordStandIn d;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile String presence = "";

    /** Per connection: the intents it identified with (-1 before IDENTIFY) and its sequence. */
    private static final class Session {
        volatile long intents = -1;
        int sequence;
    }

    private Gateway(DiscordStandIn d) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.d = d;
        setReuseAddr(true);
        setDaemon(true);
    }

    static Gateway open(DiscordStandIn d) throws InterruptedException {
        Gateway gateway = new Gateway(d);
        gateway.start();
        if (!gateway.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("gateway did not start");
        return gateway;
    }

    String presence() { return presence.strip(); }

    String url() { return "ws://127.0.0.1:" + getPort() + "/"; }

    int identified() {
        return (int) getConnections().stream().filter(c -> c.<Session>getAttachment() != null && c.<Session>getAttachment().intents >= 0).count();
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        socket.setAttachment(new Session());
        send(socket, JSON.createObjectNode().put("op", 10).putNull("s").putNull("t").set("d", JSON.createObjectNode().put("heartbeat_interval", 41250)));
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        Session session = socket.getAttachment();
        try {
            JsonNode payload = JSON.readTree(text);
            JsonNode data = payload.path("d");
            switch (payload.path("op").asInt()) {
                case 1 -> send(socket, JSON.createObjectNode().put("op", 11));
                case 2 -> identify(socket, session, data);
                case 3 -> {
                    String now = data.path("activities").path(0).path("name").asText("") + " " + data.path("activities").path(0).path("state").asText("");
                    if (!now.equals(presence)) d.out.accept("[discord] bot presence: " + (presence = now).strip());
                }
                // Resume always fails here with a non-resumable invalid session, where Discord
                // would replay the missed events.
                case 6 -> send(socket, JSON.createObjectNode().put("op", 9).put("d", false));
                case 8 -> {
                    ObjectNode chunk = JSON.createObjectNode().put("guild_id", DiscordStandIn.GUILD).put("chunk_index", 0).put("chunk_count", 1);
                    // All members come back in one chunk whatever the query, limit or intents;
                    // Discord filters them, echoes the nonce and checks the members intent.
                    synchronized (d) { chunk.set("members", JSON.valueToTree(d.members.values())); }
                    chunk.putArray("not_found");
                    event(socket, session, "GUILD_MEMBERS_CHUNK", chunk);
                }
                default -> { }
            }
        } catch (Exception failure) {
            d.out.accept("[discord] gateway: " + failure);
        }
    }

    private void identify(WebSocket socket, Session session, JsonNode data) {
        String token = data.path("token").asText().replaceFirst("^Bot ", "");
        if (!token.equals(d.token)) { socket.close(4004, "Authentication failed."); return; }
        long intents = data.path("intents").asLong();
        if (!d.privileged && (intents & PRIVILEGED) != 0) { socket.close(4014, "Disallowed intent(s)."); return; }
        ObjectNode ready = JSON.createObjectNode().put("v", 10).put("session_id", d.snowflake()).put("resume_gateway_url", url());
        ObjectNode guild;
        synchronized (d) {
            ready.set("user", d.bot);
            guild = d.guildJson(true).deepCopy();
        }
        ready.putArray("guilds").add(JSON.createObjectNode().put("id", DiscordStandIn.GUILD).put("unavailable", true));
        ready.putArray("private_channels");
        ready.putObject("application").put("id", DiscordStandIn.BOT).put("flags", 0);
        event(socket, session, "READY", ready);
        event(socket, session, "GUILD_CREATE", guild);
        // The guilds bit is always added, so guild events arrive even when the client did not
        // request them, unlike Discord.
        session.intents = intents | 1;
        d.out.accept("[discord] bot " + d.bot.path("username").asText() + " connected (intents " + intents + ")");
    }

    /** Sends an event to every identified session whose intents include the given bit (0: always). */
    void dispatch(String type, ObjectNode data, long intent) {
        for (WebSocket socket : getConnections()) {
            Session session = socket.getAttachment();
            if (session == null || session.intents < 0 || intent != 0 && (session.intents & intent) == 0) continue;
            ObjectNode copy = data.deepCopy();
            // Only content is blanked and only bot messages are spared; Discord also blanks
            // embeds, attachments and components, and spares DMs and messages that mention the
            // bot.
            if (type.startsWith("MESSAGE_") && (session.intents & (1 << 15)) == 0 && !copy.path("author").path("id").asText().equals(DiscordStandIn.BOT)) {
                copy.put("content", "");
            }
            event(socket, session, type, copy);
        }
    }

    private void event(WebSocket socket, Session session, String type, ObjectNode data) {
        synchronized (session) {
            send(socket, JSON.createObjectNode().put("op", 0).put("s", ++session.sequence).put("t", type).set("d", data));
        }
    }

    private static void send(WebSocket socket, ObjectNode payload) {
        if (socket.isOpen()) socket.send(payload.toString());
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Session session = socket.getAttachment();
        if (session != null && session.intents >= 0) d.out.accept("[discord] bot disconnected (" + code + ")");
    }

    @Override
    public void onError(WebSocket socket, Exception failure) {
        d.out.accept("[discord] gateway error: " + failure);
    }
}
