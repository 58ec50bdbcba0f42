/*
 * Creates and maintains Discord threads that serve as player support tickets under a configured
 * channel. The public open creates a thread, posts an opening card with an optional role ping and
 * returns the thread id. Callers pass that id back to post and close. Both resolve it through the
 * private open, which checks the cache, then the archived lists, unarchiving the thread when
 * needed, before sending a log card; close then archives the thread and locks it where allowed.
 * ticketThread tells whether a given thread sits under the configured ticket channel.
 */
package dev.solvatia.discord;

import dev.solvatia.SolvaTia;
import dev.solvatia.config.FeatureSettings;
import dev.solvatia.config.Settings;

import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.entities.channel.concrete.ThreadChannel;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;

public final class TicketThreads {
    private final SolvaTia plugin;
    private final Bot bot;

    public TicketThreads(final SolvaTia plugin, final Bot bot) {
        this.plugin = plugin;
        this.bot = bot;
    }

    /**
     * For example, template "Ticket {player}" and player Alex gives "Ticket Alex". Control
     * characters become spaces before strip, so a trailing newline vanishes, and a result that is
     * empty after stripping falls back to the bare player name.
     */
    public static String title(final String template, final String player) {
        // Strip control characters (including newlines), then cap at Discord's 100-character limit.
        final String name = template.replace("{player}", player).replaceAll("[\\p{Cntrl}]", " ").strip();
        final String safe = name.isEmpty() ? player : name;

        return safe.length() > 100 ? safe.substring(0, 100) : safe;
    }

    /**
     * Throws IllegalStateException when permissions are missing, and lets REST failures from
     * bot.await propagate.
     */
    public String open(final String player, final String text) throws Exception {
        final FeatureSettings.Tickets tickets = plugin.settings().features().tickets();
        final TextChannel channel = bot.channel(tickets.channel());
        final Member self = channel.getGuild().getSelfMember();

        // Fall back to a public thread when private creation is unavailable instead of
        // failing outright.
        final boolean requestedPrivate = tickets.privateThreads();
        // A private thread is used only when it is both configured and permitted; otherwise a
        // public thread is created without any error.
        final boolean privateThread = requestedPrivate
                && self.hasPermission(channel, Permission.CREATE_PRIVATE_THREADS);
        // View and send-in-threads are always required, plus the create permission for whichever
        // thread type was chosen.
        if (!self.hasPermission(channel, Permission.VIEW_CHANNEL, Permission.MESSAGE_SEND_IN_THREADS)
                || !(privateThread || self.hasPermission(channel, Permission.CREATE_PUBLIC_THREADS))) {
            throw new IllegalStateException("Ticket channel permissions unavailable");
        }

        // The thread name comes from the active language's template, and the same name is rebuilt
        // below for the card heading.
        var action = channel.createThreadChannel(title(plugin.messages().get(true, bot.activeLanguage(), "ticket-thread-name"), player), privateThread);
        if (privateThread) {
            // Members cannot invite others into a private ticket.
            action = action.setInvitable(false);
        }
        final ThreadChannel thread = bot.await(action);

        // Mention the configured ping role, if any, in the opening message.
        final String role = tickets.pingRole();
        final String name = title(plugin.messages().get(true, bot.activeLanguage(), "ticket-thread-name"), player);
        // All mentions are disallowed first, and only the configured role is re-enabled
        // afterwards, so the ticket text itself cannot ping anyone.
        final var message = new MessageCreateBuilder()
                .setComponents(Cards.titled("🎫 " + name,
                        (role.isEmpty() ? "" : "<@&" + role + ">\n") + text,
                        "<t:" + plugin.clock().instant().getEpochSecond() + ":f>", 5614335))
                .useComponentsV2()
                .setAllowedMentions(List.of());
        if (!role.isEmpty()) {
            message.mentionRoles(role);
        }
        bot.await(thread.sendMessage(message.build()));
        // The returned id is what post and close expect later.
        return thread.getId();
    }

    /** Returns the ticket thread, or null when it is gone, locked or the bot is unusable. */
    private ThreadChannel open(final String threadId) throws Exception {
        final JDA client = bot.client();
        if (client == null || !bot.usable()) {
            return null;
        }

        // Archived threads may be absent from the cache, so a miss falls back to listing them.
        ThreadChannel thread = client.getThreadChannelById(threadId);
        if (thread == null) {
            thread = archived(threadId);
        }
        // A locked thread counts as closed, so post returns false and close does nothing.
        if (thread == null || thread.isLocked()) {
            return null;
        }

        // Unarchive the thread so it can be written to again.
        if (thread.isArchived()) {
            bot.await(thread.getManager().setArchived(false));
        }
        return thread;
    }

    /**
     * Finds {@code threadId} among the first 100 archived private and public threads of the
     * configured ticket channel, since archived threads may be missing from the cache.
     */
    private ThreadChannel archived(final String threadId) throws Exception {
        final String channelId = plugin.settings().features().tickets().channel();
        // An empty channel setting means tickets are not configured, so there is nothing to
        // search.
        if (channelId.isEmpty()) {
            return null;
        }

        final TextChannel channel = bot.channel(channelId);
        // Without Manage Threads the bot lists only the archived private threads it has joined.
        // Public archived threads are listed either way.
        final boolean manage = channel.getGuild().getSelfMember().hasPermission(channel, Permission.MANAGE_THREADS);
        final var pagers = manage
                ? List.of(channel.retrieveArchivedPrivateThreadChannels(), channel.retrieveArchivedPublicThreadChannels())
                : List.of(channel.retrieveArchivedPrivateJoinedThreadChannels(), channel.retrieveArchivedPublicThreadChannels());
        for (final var pager : pagers) {
            // Each pager fetches a single page of 100, so a ticket archived further back is not
            // found and resolves to null.
            for (final ThreadChannel candidate : bot.await(pager.limit(100))) {
                if (candidate.getId().equals(threadId)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when the thread cannot be resolved, which lets callers tell a gone ticket
     * apart from a delivered message.
     */
    public boolean post(final String threadId, final String text) throws Exception {
        final ThreadChannel thread = open(threadId);
        if (thread == null) {
            return false;
        }

        bot.await(thread.sendMessage(PanelView.create(Cards.log(text, 5614335, "", plugin.clock().instant()))).setAllowedMentions(List.of()));
        return true;
    }

    /** Posts the closing message and archives the thread, also locking it when the bot
     *  may manage threads in the parent channel. */
    public void close(final String threadId, final String text) throws Exception {
        final ThreadChannel thread = open(threadId);
        if (thread == null) {
            return;
        }

        bot.await(thread.sendMessage(PanelView.create(Cards.log(text, 11184810, "", plugin.clock().instant()))).setAllowedMentions(List.of()));

        // The archive and the optional lock are applied in one manager request, after the closing
        // message is posted.
        var manager = thread.getManager().setArchived(true);
        if (thread.getGuild().getSelfMember().hasPermission(thread.getParentChannel(), Permission.MANAGE_THREADS)) {
            manager = manager.setLocked(true);
        }

        bot.await(manager);
    }

    /**
     * Matches on the parent's id. It returns false for a null thread, a thread without a parent,
     * or when no ticket channel is configured.
     */
    public boolean ticketThread(final ThreadChannel thread, final Settings settings) {
        final String parent = settings.features().tickets().channel();
        return !parent.isEmpty()
                && thread != null
                && thread.getParentChannel() != null
                && parent.equals(thread.getParentChannel().getId());
    }
}
