/*
 * Reads and changes Discord role membership through the bot's JDA connection, using the bot
 * generation as a session number to detect reconnects. inspect() builds the role catalog, works
 * out the bot's top role and combined permissions, and fetches the target member uncached.
 * validate() and change() pass that snapshot to RolePolicy, and change() sends an add or remove
 * only if a pre-send check still holds.
 */
package dev.solvatia.roles;

import com.fasterxml.jackson.databind.JsonNode;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.Settings;
import dev.solvatia.discord.Bot;
import dev.solvatia.discord.DiscordAccess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.restaction.AuditableRestAction;

public final class JdaRoleTransport implements RoleTransport {
    private final SolvaTia plugin; private final DiscordAccess access;
    public JdaRoleTransport(SolvaTia plugin) { this(plugin, new DiscordAccess()); }
    JdaRoleTransport(SolvaTia plugin, DiscordAccess access) { this.plugin = plugin; this.access = access; }
    @Override public boolean available() { return plugin.bot() != null && plugin.bot().usable(); }
    /**
     * Callers capture this value first and compare it later; it is -1 without a bot.
     */
    @Override public long session() { return plugin.bot() == null ? -1 : plugin.bot().generation(); }
    @Override public String guild() { return plugin.bot() == null || plugin.bot().applied() == null ? "" : plugin.bot().applied().guild(); }
    /**
     * Fails unless the connection is usable and the requested guild is the one in the applied
     * settings.
     */
    private Guild require(String guild) { if (!available() || !guild.equals(guild())) throw new IllegalStateException("Discord role connection unavailable"); Guild result = plugin.bot().guild(); if (result == null) throw new IllegalStateException("Guild unavailable"); return result; }
    @Override public Member inspect(String guild, String discord) throws Exception {
        Bot bot = plugin.bot(); long session = session(); Guild server = require(guild); Settings applied = bot.applied();
        Map<String, RolePolicy.Role> catalog = new HashMap<>();
        // A single entry lacking a snowflake id, position, permissions or managed flag rejects the
        // whole catalog; permissions are parsed as unsigned.
        for (JsonNode role : access.roles(applied)) { String id = role.path("id").asText(); if (!Settings.snowflake(id) || !role.has("position") || !role.has("permissions") || !role.has("managed")) throw new IllegalStateException("Malformed role catalog"); catalog.put(id, new RolePolicy.Role(id, guild, role.path("position").asInt(), Long.parseUnsignedLong(role.path("permissions").asText()), role.path("managed").asBoolean())); }
        net.dv8tion.jda.api.entities.Member self = bot.await(server.retrieveMemberById(server.getSelfMember().getId()).useCache(false));
        // The guild id is added because Discord's everyone role shares it, so the search starts
        // from that role at position 0.
        Set<String> botIds = new HashSet<>(); for (Role role : self.getRoles()) botIds.add(role.getId()); botIds.add(guild); int position = 0; long permissions = 0; String highest = guild;
        // Position ties go to the lower id compared unsigned: roles at position 5 with ids 900 and
        // 300 leave 300 as highest. A bot role missing from the catalog aborts.
        for (String id : botIds) { RolePolicy.Role role = catalog.get(id); if (role == null) throw new IllegalStateException("Bot role unavailable"); if (role.position() > position || role.position() == position && Long.compareUnsigned(Long.parseUnsignedLong(id), Long.parseUnsignedLong(highest)) < 0) { position = role.position(); highest = id; } permissions |= role.permissions(); }
        try {
            // Reuse the same-session verified self snapshot instead of asking Discord for the bot again.
            net.dv8tion.jda.api.entities.Member member = discord.equals(self.getId()) ? self : bot.await(server.retrieveMemberById(discord).useCache(false));
            // A reconnect during the member fetch makes the snapshot unusable.
            if (!available() || session() != session) throw new IllegalStateException("Role session expired");
            Set<String> ids = new HashSet<>(); for (Role role : member.getRoles()) ids.add(role.getId());
            return new Member(true, member.getUser().isBot(), ids, catalog, position, permissions, highest);
        } catch (ErrorResponseException failure) {
            // Only an unknown-member reply in an unchanged session becomes an absent Member; other
            // errors, or any error after a reconnect, are rethrown.
            if (failure.getErrorResponse() != ErrorResponse.UNKNOWN_MEMBER || !available() || session() != session) throw failure;
            return new Member(false, false, Set.of(), catalog, position, permissions, highest);
        }
    }
    @Override public void validate(Settings settings) throws Exception { Guild server = require(settings.guild()); RolePolicy.validate(inspect(settings.guild(), server.getSelfMember().getId()), settings.roleSync().managedIds(), settings.roles(), settings.guild()); }
    @Override public void change(String guild, String discord, String id, boolean add, BooleanSupplier current) throws Exception {
        // current is read again after inspection. The change is skipped if it turned false or the
        // role is already in the wanted state. An absent member throws only after RolePolicy has
        // accepted the role.
        if (!current.getAsBoolean()) return; Bot bot=plugin.bot(); long session=session(); Member observed=inspect(guild,discord); RolePolicy.validate(observed,Set.of(id),plugin.settings().roles(),guild); if(!observed.present())throw new IllegalStateException("Member absent"); if(observed.roles().contains(id)==add||!current.getAsBoolean())return;
        // The role must be in JDA's cache to build the action.
        Guild server=require(guild); Role role=server.getRoleById(id); if(role==null)throw new IllegalStateException("Role cache incomplete"); AuditableRestAction<Void> action=add?server.addRoleToMember(UserSnowflake.fromId(discord),role):server.removeRoleFromMember(UserSnowflake.fromId(discord),role);
        // Re-checked right before the request is sent.
        bot.await(action.setCheck(()->current.getAsBoolean()&&available()&&session()==session&&!role.isManaged()&&role.getGuild().getId().equals(guild)&&(role.getPermissionsRaw()&RolePolicy.CRITICAL)==0&&!plugin.settings().roles().contains(id)&&server.getSelfMember().canInteract(role)));
    }
}
