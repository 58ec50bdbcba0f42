/*
 * Implements GiveawayHost with JDA through the plugin's bot. It reports connection state and
 * settings, looks up guild members and account links, and posts or edits the giveaway card.
 * publish and update call guard around their remote steps and pass the caller's check to setCheck.
 * A change in settings or in that check then stops the work, by exception or by the request being
 * cancelled.
 */
package dev.solvatia.giveaway;

import dev.solvatia.SolvaTia;
import dev.solvatia.discord.PanelView;
import dev.solvatia.language.ConsoleDiagnostics;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;

final class JdaGiveawayHost implements GiveawayHost {
    private final SolvaTia plugin;
    JdaGiveawayHost(SolvaTia plugin) { this.plugin = plugin; }
    /**
     * A list of the message bundle and the active language, so by List.equals it compares unequal
     * when either of them changes.
     */
    @Override public Object presentationVersion() { return List.of(plugin.messages(), plugin.bot().activeLanguage()); }
    @Override public Context context() {
        var settings = plugin.settings();
        var bot = plugin.bot();
        // Connected only if the plugin is ready, the bot exists and is usable, and the guild it
        // applied equals the configured guild.
        var connected = plugin.ready() && bot != null && bot.usable()
                && bot.applied() != null && bot.applied().guild().equals(settings.guild());
        // Session is -1 without a bot, otherwise the bot's generation.
        return new Context(connected, bot == null ? -1 : bot.generation(), settings.guild(), settings.giveaways());
    }
    @Override public Member member(String guild, String actor) throws Exception {
        Guild current = plugin.bot().guild();
        if (current == null || !current.getId().equals(guild)) throw new IllegalStateException("Giveaway guild unavailable");
        try {
            // useCache(false) fetches the member from the server, so the name and roles are
            // current.
            var member = plugin.bot().await(current.retrieveMemberById(actor).useCache(false));
            return new Member(true, member.getUser().isBot(), member.getEffectiveName(),
                    member.getRoles().stream().map(ISnowflake::getId).collect(Collectors.toSet()));
        } catch (ErrorResponseException e) {
            // A user who is not in the guild yields a Member with present false; any other error
            // response is rethrown.
            if (e.getErrorResponse() == ErrorResponse.UNKNOWN_MEMBER) return new Member(false, false, "", Set.of());
            throw e;
        }
    }
    @Override public boolean linked(String actor) throws Exception { return plugin.store().byDiscord(actor).isPresent(); }
    @Override public String publish(GiveawayStore.Giveaway giveaway, BooleanSupplier current) throws Exception {
        guard(giveaway, current);
        plugin.bot().validateChannel(giveaway.channel(), false);
        // Checked again after validateChannel, so a settings change made meanwhile still stops the
        // send.
        guard(giveaway, current);
        return plugin.bot().await(plugin.bot().channel(giveaway.channel())
                .sendMessage(PanelView.create(GiveawayView.card(this::text, giveaway, List.of())))
                .setAllowedMentions(List.of()).setCheck(current)).getId();
    }
    @Override public void update(GiveawayStore.Giveaway giveaway, List<GiveawayStore.Winner> winners, BooleanSupplier current) throws Exception {
        guard(giveaway, current);
        plugin.bot().validateChannel(giveaway.channel(), false);
        var message = plugin.bot().await(plugin.bot().channel(giveaway.channel())
                .retrieveMessageById(giveaway.message()).setCheck(current));
        guard(giveaway, current);
        // Refuses to edit a message that the bot's own member did not write.
        if (!message.getAuthor().getId().equals(plugin.bot().guild().getSelfMember().getId()))
            throw new IllegalStateException("Giveaway message ownership mismatch");
        plugin.bot().await(message.editMessage(PanelView.update(GiveawayView.card(this::text, giveaway, winners)))
                .setAllowedMentions(List.of()).setCheck(current));
    }
    private void guard(GiveawayStore.Giveaway g, BooleanSupplier current) {
        var settings = plugin.settings();
        // Throws unless the caller's check holds, the giveaway's guild equals the configured
        // guild, and its channel is the configured giveaway channel and is neither the console
        // channel nor the panel channel.
        if (!current.getAsBoolean() || !g.guild().equals(settings.guild()) || !g.channel().equals(settings.giveaways().channel())
                || g.channel().equals(settings.consoleChannel()) || g.channel().equals(settings.panelChannel()))
            throw new IllegalStateException("Giveaway policy changed");
    }
    /**
     * Renders keys through the plugin's messages in the bot's active language; used as the Text
     * renderer for the cards.
     */
    String text(String key, Map<String, String> values) { return plugin.messages().render(true, plugin.bot().activeLanguage(), key, values); }
    @Override public void warning() { plugin.getLogger().warning(ConsoleDiagnostics.text(plugin, "error-giveaway-data", Map.of())); }
}
