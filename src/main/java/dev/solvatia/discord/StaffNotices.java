/*
 * Delivers moderation messages through the bot: cheat-check calls by DM and a notice channel, log
 * cards, staff reports, nickname sync and bans. Each action first checks that the bot is usable
 * and holds the needed permissions. When a check fails, it returns a failure value or does nothing
 * instead of throwing. Most calls block on bot.await, while log queues its send and reports errors
 * asynchronously.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.UserSnowflake;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;

public final class StaffNotices {
    private final SolvaTia plugin;
    private final Bot bot;

    /**
     * DM and CHANNEL mean only that route worked, BOTH means both did, and FAILED means neither.
     */
    public enum Delivery {DM, CHANNEL, BOTH, FAILED}

    public StaffNotices(SolvaTia plugin, Bot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    public Delivery cheatCheck(String discordId, String player, String staff) {
        var settings = plugin.settings().moderation();
        JDA jda = bot.client();
        if (jda == null || !bot.usable()) return Delivery.FAILED;
        String body = bot.text("cheatcheck-dm", Map.of("player", player, "staff", staff));
        if (!settings.voiceChannel().isEmpty())
            body += "\n" + bot.text("cheatcheck-voice", Map.of()) + " <#" + settings.voiceChannel() + ">";
        boolean direct = false;
        boolean channel = false;
        if (settings.directMessage()) {
            try {
                PrivateChannel dm = bot.await(jda.openPrivateChannelById(discordId));
                // An empty allowed-mentions list keeps anything in the body from pinging.
                bot.await(dm.sendMessage(body).setAllowedMentions(List.of()));
                direct = true;
            } catch (Exception closed) {
                // A closed DM falls back to the channel notice below.
            }
        }
        // The channel notice is sent when configured, or as a fallback whenever the DM did not go
        // through, provided a notice channel is set.
        if ((settings.channelNotice() || !direct) && !settings.noticeChannel().isEmpty()) {
            try {
                TextChannel notices = bot.channel(settings.noticeChannel());
                if (notices.getGuild().getSelfMember().hasPermission(notices,
                        Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)) {
                    // Mentions are allowed for discordId alone, so only the target user is pinged
                    // even though the body may hold other mention syntax.
                    bot.await(notices.sendMessage("<@" + discordId + "> " + body)
                            .setAllowedMentions(List.of())
                            .mentionUsers(discordId));
                    channel = true;
                }
            } catch (Exception failure) {
                // A failed channel notice is reported but still leaves channel false, so the
                // result falls to DM or FAILED.
                plugin.error(failure);
            }
        }
        return direct && channel ? Delivery.BOTH
                : direct ? Delivery.DM
                : channel ? Delivery.CHANNEL : Delivery.FAILED;
    }

    public void log(String channel, String text, int color) {
        if (channel.isEmpty() || !bot.usable()) return;
        try {
            TextChannel logs = bot.channel(channel);
            // Returns silently without the view, send and embed-links permissions on the log
            // channel.
            if (!logs.getGuild().getSelfMember().hasPermission(logs,
                    Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND, Permission.MESSAGE_EMBED_LINKS)) return;
            logs.sendMessage(PanelView.create(Cards.log(text, color, "", plugin.clock().instant())))
                    .setAllowedMentions(List.of()).queue(done -> {}, plugin::error);
        } catch (Exception failure) {
            plugin.error(failure);
        }
    }

    public String checkLogChannel() {
        var moderation = plugin.settings().moderation();
        // Falls back to the integrations log channel when moderation sets no check-log channel.
        return moderation.checkLogChannel().isEmpty() ? plugin.settings().integrations().logChannel()
                : moderation.checkLogChannel();
    }

    public boolean report(String text) {
        var settings = plugin.settings().moderation();
        if (settings.reportChannel().isEmpty() || !bot.usable()) return false;
        try {
            TextChannel channel = bot.channel(settings.reportChannel());
            if (!channel.getGuild().getSelfMember().hasPermission(channel,
                    Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND)) return false;
            String role = settings.reportRole();
            // The configured role is prepended as a mention, and it is the only mention let
            // through by the allowed list below.
            String content = (role.isEmpty() ? "" : "<@&" + role + ">\n") + text;
            var message = new MessageCreateBuilder()
                    .setComponents(Cards.log(content, 0xFF5555, "", plugin.clock().instant()))
                    .useComponentsV2().setAllowedMentions(List.of());
            if (!role.isEmpty()) message.mentionRoles(role);
            // Blocks until the send completes, so true means the message was delivered.
            bot.await(channel.sendMessage(message.build()));
            return true;
        } catch (Exception failure) {
            plugin.error(failure);
            return false;
        }
    }

    public void nickname(String user, String nick) throws Exception {
        Guild guild = bot.guild();
        if (guild == null || !bot.usable()) return;
        Member me = guild.getSelfMember();
        // Without nickname permission the sync is skipped, not reported as an error.
        if (!me.hasPermission(Permission.NICKNAME_MANAGE)) return;
        Member target;
        try {
            // Fetches the member fresh instead of from cache; if the fetch fails the method
            // returns quietly.
            target = bot.await(guild.retrieveMemberById(user).useCache(false));
        } catch (Exception left) {
            return;
        }
        // Skips the server owner, members the bot cannot interact with, and nicknames that already
        // match, so no needless request is sent.
        if (target.isOwner() || !me.canInteract(target) || nick.equals(target.getNickname())) return;
        bot.await(guild.modifyNickname(target, nick).reason("SolvaTia nickname sync"));
    }

    public void ban(String user, String reason) throws Exception {
        Guild guild = bot.guild();
        if (guild == null || !bot.usable()) return;
        if (!guild.getSelfMember().hasPermission(Permission.BAN_MEMBERS)) return;
        // Deletes no message history (0 seconds) and cuts the reason to 512 chars, so a 600-char
        // reason keeps its first 512.
        bot.await(guild.ban(UserSnowflake.fromId(user), 0, TimeUnit.SECONDS)
                .reason(reason.length() > 512 ? reason.substring(0, 512) : reason));
    }
}
