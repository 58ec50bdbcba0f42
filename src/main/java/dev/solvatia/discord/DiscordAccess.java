/*
 * Reads a channel, the guild's roles and the guild itself from the Discord REST API and computes
 * permissions from the raw JSON to judge whether a channel is private. Every request is built by
 * request(), which refuses to send while a 429 back-off is in force, and every reply passes
 * through response(), which sets that back-off and maps status codes to SetupProblem or
 * exceptions. channel() fetches the three resources in parallel and wraps them in Channel, whose
 * methods apply @everyone, role and member overwrites in layers. A system property can redirect
 * the base URL, which api(), standIn() and gateway() read.
 */
package dev.solvatia.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.solvatia.config.Settings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.Permission;

public final class DiscordAccess {
    /**
     * Shared by all requests of this instance; connection attempts give up after 4 seconds and
     * redirects are never followed.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private final ObjectMapper json = new ObjectMapper();
    /**
     * Deadline in System.nanoTime() terms, written by response() on a 429 and read by request();
     * volatile so concurrent callers see a new deadline.
     */
    private volatile long retryAfterNanos;

    /**
     * owner is the guild owner's id, or "" when unknown, which turns off the owner shortcut in
     * permissions().
     */
    public record Channel(JsonNode channel, JsonNode roles, String guild, String owner) {
        public Channel(JsonNode channel, JsonNode roles, String guild) {
            this(channel, roles, guild, "");
        }

        public long base(Set<String> identities) {
            long permissions = 0;
            for (JsonNode role : roles) {
                if (role.path("id").asText().equals(guild) || identities.contains(role.path("id").asText())) {
                    permissions |= bits(role.path("permissions").asText());
                }
            }
            return permissions;
        }

        public boolean administrator(Set<String> identities) {
            return (base(identities) & Permission.ADMINISTRATOR.getRawValue()) != 0;
        }

        public long permissions(String member, Set<String> identities) {
            long permissions = base(identities);
            // The isEmpty check keeps an empty member id, as privateTo passes, from matching an
            // unknown owner.
            if ((owner.isEmpty() || !owner.equals(member)) && !administrator(identities)) {
                JsonNode overwrites = channel.path("permission_overwrites");
                for (JsonNode overwrite : overwrites) {
                    if (overwrite.path("id").asText().equals(guild)) {
                        permissions = permissions & ~bits(overwrite.path("deny").asText())
                                | bits(overwrite.path("allow").asText());
                    }
                }
                long roleAllow = 0;
                long roleDeny = 0;
                for (JsonNode overwrite : overwrites) {
                    if (overwrite.path("type").asInt() == 0 && identities.contains(overwrite.path("id").asText())) {
                        roleDeny |= bits(overwrite.path("deny").asText());
                        roleAllow |= bits(overwrite.path("allow").asText());
                    }
                }
                // All role denies are removed before all role allows are added, so an allow on one
                // held role beats a deny on another: role A denying view and role B allowing it
                // leaves view granted.
                permissions = permissions & ~roleDeny | roleAllow;
                for (JsonNode overwrite : overwrites) {
                    if (overwrite.path("type").asInt() == 1 && overwrite.path("id").asText().equals(member)) {
                        permissions = permissions & ~bits(overwrite.path("deny").asText()) | bits(overwrite.path("allow").asText());
                    }
                }
            } else {
                return -1;
            }
            return permissions;
        }

        public boolean privateTo(Settings controlled, String bot, Set<String> botRoles) {
            long view = Permission.VIEW_CHANNEL.getRawValue();
            // With an empty member and no identities only @everyone and its overwrite apply.
            if ((permissions("", Set.of()) & view) != 0) return false;
            for (JsonNode role : roles) {
                String id = role.path("id").asText();
                // Each remaining role is tested alone, as if it were a member's only role;
                // administrator roles are skipped because permissions() would return -1 for them.
                if (!id.equals(guild) && !controlled.roles().contains(id)
                        && (!botRoles.contains(id) || !role.path("managed").asBoolean())
                        && !administrator(Set.of(id)) && (permissions("", Set.of(id)) & view) != 0) {
                    return false;
                }
            }
            // Type 1 marks a member overwrite, and any such overwrite granting view, other than
            // the bot's, makes the channel non-private.
            for (JsonNode overwrite : channel.path("permission_overwrites")) {
                if (overwrite.path("type").asInt() == 1 && !overwrite.path("id").asText().equals(bot)
                        && (bits(overwrite.path("allow").asText()) & view) != 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Permission sets arrive as decimal strings; parsing unsigned keeps all 64 bits, and a
         * malformed value becomes IllegalArgumentException.
         */
        private static long bits(String value) {
            try {
                return Long.parseUnsignedLong(value);
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("Malformed Discord permissions");
            }
        }
    }

    /**
     * The REST base: Discord, or a loopback stand-in when the system property solvatia.discord.url
     * (e.g. http://127.0.0.1:PORT) is set. Bot points JDA at the same place.
     */
    static String api() {
        String url = System.getProperty("solvatia.discord.url", "").strip();
        return url.isEmpty() ? "https://discord.com/api/v10/" : url.replaceAll("/+$", "") + "/api/v10/";
    }

    static boolean standIn() { return !System.getProperty("solvatia.discord.url", "").isBlank(); }

    /** The gateway address that the REST base names (GET gateway), as a stand-in serves it. */
    static String gateway() throws Exception {
        // Uses its own client without the Authorization header and without the shared client's
        // no-redirect setting.
        HttpClient plain = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(api() + "gateway")).timeout(Duration.ofSeconds(8)).GET().build();
        // Returns "" when the reply has no url field.
        return new ObjectMapper().readTree(plain.send(request, HttpResponse.BodyHandlers.ofString()).body()).path("url").asText();
    }

    private HttpRequest request(Settings settings, String path) throws Exception {
        // During a back-off the call fails at once with RATE_LIMITED and nothing is sent.
        if (System.nanoTime() < retryAfterNanos) throw new SetupProblem(SetupProblem.Code.RATE_LIMITED);
        return HttpRequest.newBuilder(URI.create(api() + path))
                .timeout(Duration.ofSeconds(8))
                .header("Authorization", "Bot " + settings.token())
                .header("User-Agent", "SolvaTia/1.0.1 (JDA permission verification)")
                .GET().build();
    }

    private JsonNode get(Settings settings, String path) throws Exception {
        return response(client.send(request(settings, path), HttpResponse.BodyHandlers.ofString()));
    }

    private JsonNode response(HttpResponse<String> response) throws Exception {
        if (response.statusCode() == 429) {
            double seconds = 60;
            // Falls back to 60 seconds when the body is unreadable or lacks retry_after, then
            // clamps to 1–3600 seconds: 0.2 becomes 1 and NaN becomes 60.
            try { seconds = json.readTree(response.body()).path("retry_after").asDouble(60); } catch (Exception ignored) {}
            if (!Double.isFinite(seconds)) seconds = 60;
            seconds = Math.max(1, Math.min(seconds, 3600));
            retryAfterNanos = System.nanoTime() + (long) (seconds * 1_000_000_000L);
            throw new SetupProblem(SetupProblem.Code.RATE_LIMITED);
        }
        if (response.statusCode() == 401 || response.statusCode() == 403) throw new SetupProblem(SetupProblem.Code.ACCESS_DENIED);
        if (response.statusCode() != 200) throw new IllegalStateException("Discord permission verification HTTP " + response.statusCode());
        // The size is checked only after the whole body has been read into memory.
        if (response.body().length() > 1_048_576) throw new IllegalStateException("Discord permission response too large");
        return json.readTree(response.body());
    }

    public Channel channel(Settings settings, String id) throws Exception {
        if (!Settings.snowflake(id) || !Settings.snowflake(settings.guild())) throw new IllegalArgumentException("Missing Discord channel ID");
        List<CompletableFuture<HttpResponse<String>>> pending = new ArrayList<>();
        try {
            for (String path : List.of("channels/" + id, "guilds/" + settings.guild() + "/roles", "guilds/" + settings.guild())) {
                // request() can throw RATE_LIMITED partway through this loop; the finally block
                // then cancels the requests already sent.
                pending.add(client.sendAsync(request(settings, path), HttpResponse.BodyHandlers.ofString()));
            }
            // Waits at most 9 seconds for all three together, then throws TimeoutException.
            CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new)).get(9, TimeUnit.SECONDS);
            // Replies are checked in order channel, roles, guild, so the first failing status is
            // the one thrown.
            JsonNode channel = response(pending.get(0).join());
            JsonNode roles = response(pending.get(1).join());
            JsonNode guild = response(pending.get(2).join());
            // The channel must belong to the configured guild and have type 0, a guild text
            // channel; a missing type reads as -1 and is rejected.
            if (!channel.path("guild_id").asText().equals(settings.guild()) || channel.path("type").asInt(-1) != 0) {
                throw new IllegalArgumentException("Wrong guild or channel type");
            }
            if (!roles.isArray()) throw new IllegalStateException("Malformed Discord roles");
            // A guild without owner_id gives "", so no member gets the owner shortcut.
            return new Channel(channel, roles, settings.guild(), guild.path("owner_id").asText(""));
        } finally {
            // Runs on success and failure alike; cancelling an already completed future has no
            // effect.
            pending.forEach(future -> future.cancel(true));
        }
    }

    public boolean role(Settings settings, String id) throws Exception {
        // The @everyone id is refused, and findValuesAsText gathers every "id" field found
        // anywhere in the roles reply.
        return Settings.snowflake(id) && !id.equals(settings.guild())
                && get(settings, "guilds/" + settings.guild() + "/roles").findValuesAsText("id").contains(id);
    }

    public JsonNode roles(Settings settings) throws Exception {
        JsonNode roles = get(settings, "guilds/" + settings.guild() + "/roles");
        if (!roles.isArray()) throw new IllegalStateException("Malformed Discord roles");
        return roles;
    }
}
