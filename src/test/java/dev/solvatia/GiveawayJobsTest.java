/*
 * Drives the giveaway commands end to end: each test starts the server with a bot.yml whose
 * giveaways block botYml rewrites, runs console commands and simulated Discord clicks, and checks
 * the printed lines. Tests that use rules set it before start. giveaway returns the 32-hex id
 * parsed from the start message. click presses buttons whose ids are built from that id:
 * dd:giveaway:ID, dd:giveaway:leave:ID, and dd:giveaway:confirm: or cancel: with a token that
 * leave reads from the bot's reply. giveaways edits the bot.yml already on disk and reloads, for
 * changes after start.
 */
package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** The giveaway jobs, run in the stand-in server with the loopback Discord stand-in. */
class GiveawayJobsTest extends DiscordJobs {
    /**
     * Empty leaves entry open to everyone (require-linked false, no roles); otherwise it holds the
     * complete two-space-indented YAML for require-linked and allowed-role-ids that replaces those
     * keys.
     */
    private String rules = "";

    @Override
    String botYml(String shipped) {
        // The replace matches only the shipped giveaways block exactly as written, comment line
        // included. If that text differs, nothing is replaced and giveaways stay as shipped. On a
        // match, giveaways are enabled in #general, and either the open defaults or rules take the
        // place of the last two keys, dropping the comment.
        return shipped.replace("  enabled: false\n  channel-id: \"\"\n  require-linked: false\n  # Up to 20 roles allowed to enter; empty means everyone.\n  allowed-role-ids: []",
                "  enabled: true\n  channel-id: \"" + DiscordStandIn.GENERAL + "\"\n" + (rules.isEmpty()
                        ? "  require-linked: false\n  allowed-role-ids: []" : rules));
    }

    /** Starts a giveaway from the console and returns its id, once its card is posted. */
    private String giveaway(String values) {
        server.run("solvatia admin giveaway start " + values);
        // \S* backtracks, so any non-space characters glued before the id are skipped and the
        // group keeps the last 32 lowercase hex characters of that word.
        Matcher id = Pattern.compile("Giveaway started: \\S*([0-9a-f]{32})").matcher(expect("Giveaway started"));
        assertTrue(id.find());
        return id.group(1);
    }

    private String click(String member, String id) {
        // Waits for the line addressed to the member with "reply to @", so the returned text is
        // the bot's answer to this click.
        return answer("discord click - " + member + " " + id, "reply to @" + member);
    }

    @Test
    void startPostsTheCardAndBadValuesOrDisabledGiveawaysAreRefused() throws Exception {
        start(TOKEN);
        expect("Discord bot connected");
        // The first number is 120 (10 is refused below), the winner count is 2, and the rest,
        // spaces included, is the prize shown on the card.
        server.run("solvatia admin giveaway start 120 2 A diamond sword");
        String card = expect("[discord #general");
        assertTrue(card.contains("A diamond sword") && card.contains("**Winners:** 2"), card);
        // The id is taken from the button on the card, so the following wait checks that the start
        // message names this same giveaway.
        String id = Pattern.compile("dd:giveaway:([0-9a-f]{32})").matcher(card).results().findFirst().orElseThrow().group(1);
        expect("Giveaway started: " + id);
        // A first number of 10, zero winners, and a missing prize are each refused with the usage
        // message.
        answer("solvatia admin giveaway start 10 2 Sword", "Wrong usage");
        answer("solvatia admin giveaway start 120 0 Sword", "Wrong usage");
        answer("solvatia admin giveaway start 120 2", "Wrong usage");
        // A card that cannot be posted leaves its draft cancelled, not open.
        giveaways("enabled: true\n  channel-id: \"100000000000000999");
        answer("solvatia admin giveaway start 120 2 Lost", "Something went wrong");
        answer("solvatia admin giveaway list", "cancelled Lost");
        // With giveaways switched off, a start fails even though the channel is valid again.
        giveaways("enabled: false\n  channel-id: \"" + DiscordStandIn.GENERAL);
        answer("solvatia admin giveaway start 120 2 Sword", "Something went wrong");
    }

    private void giveaways(String settings) throws Exception {
        // The lazy (?s) match reaches the first "enabled: true" followed by a channel-id line
        // after "giveaways:", so only that section changes. The id is matched as digits, so the
        // channel must hold a numeric id, as botYml or an earlier call leaves it.
        Files.writeString(data().resolve("bot.yml"), Files.readString(data().resolve("bot.yml"))
                .replaceFirst("(?s)(giveaways:.*?)enabled: true\n  channel-id: \"\\d+", "$1" + settings));
        // The plugin only sees the edited file after a reload.
        answer("solvatia admin reload", "Configuration reloaded");
    }

    @Test
    void membersEnterOnceAndLeaveOnlyAfterConfirming() throws Exception {
        start(TOKEN);
        expect("Discord bot connected");
        String id = giveaway("120 1 Cake");
        // Waits for the line with "member" so the member exists before the first click.
        server.run("discord member 7 Bob");
        expect("member");
        assertTrue(click("Bob", "dd:giveaway:" + id).contains("You joined the giveaway"));
        assertTrue(click("Bob", "dd:giveaway:" + id).contains("already joined"));
        // Each leave call clicks the leave button again and gets a fresh token. Cancelling the
        // first keeps the entry, so the second can still be confirmed.
        answer("discord click - 7 dd:giveaway:cancel:" + leave(id), "Cancelled.");
        answer("discord click - 7 dd:giveaway:confirm:" + leave(id), "You left the giveaway");
        assertTrue(click("Bob", "dd:giveaway:leave:" + id).contains("You have not joined"));
    }

    private String leave(String id) {
        // Clicks leave as Bob and cuts the token out of the confirm button id in the reply.
        Matcher token = Pattern.compile("dd:giveaway:confirm:(\\w+)").matcher(click("Bob", "dd:giveaway:leave:" + id));
        assertTrue(token.find());
        return token.group(1);
    }

    @Test
    void onlyLinkedMembersWithAnAllowedRoleMayEnter() throws Exception {
        // Entry now needs both a linked account and the Member role.
        rules = "  require-linked: true\n  allowed-role-ids: [\"" + DiscordStandIn.ROLE_MEMBER + "\"]";
        start(TOKEN);
        expect("dd:panel:link");
        String id = giveaway("120 1 Cake");
        link();
        server.run("discord member 8 Eve Member");
        expect("member");
        // Bob is refused for lacking the role. Eve has the role but is refused as not linked, so
        // both checks apply independently.
        assertTrue(click("Bob", "dd:giveaway:" + id).contains("You may not enter"));
        assertTrue(click("Eve", "dd:giveaway:" + id).contains("not linked"));
        server.run("discord member 7 Bob Member");
        expect("member");
        assertTrue(click("Bob", "dd:giveaway:" + id).contains("You joined"));
    }

    @Test
    void endDrawsOnlyEligibleEntrantsAndCancelMarksTheCard() throws Exception {
        // The role is required here, but a link is not.
        rules = "  require-linked: false\n  allowed-role-ids: [\"" + DiscordStandIn.ROLE_MEMBER + "\"]";
        start(TOKEN);
        expect("Discord bot connected");
        String id = giveaway("120 2 Sword");
        // substring(2) drops the one-digit id and the space, so "6 Ann" clicks as "Ann".
        for (String member : new String[] {"6 Ann", "7 Bob", "8 Eve"}) {
            server.run("discord member " + member + " Member");
            expect("member");
            assertTrue(click(member.substring(2), "dd:giveaway:" + id).contains("You joined"));
        }
        // Eve loses the role after entering, so the draw must check eligibility again when the
        // giveaway ends.
        server.run("discord member 8 Eve");
        expect("member");
        answer("solvatia admin giveaway list", id + " active Sword");
        answer("solvatia admin giveaway end " + id, "The giveaway is ending");
        String card = expect("**Ended:**");
        // With two winners and only Ann and Bob still eligible, both are drawn and Eve is not.
        // "disabled" shows that the ended card's button was turned off.
        assertTrue(card.contains("Ann") && card.contains("Bob") && !card.contains("Eve") && card.contains("disabled"), card);
        answer("solvatia admin giveaway end " + id, "No active giveaway");
        String other = giveaway("120 3 Cake");
        answer("solvatia admin giveaway cancel " + other, "The giveaway was cancelled");
        assertTrue(expect("Cancelled.").contains("Cake"));
        // Thirty-two zeros match no giveaway, so the cancel finds nothing active.
        answer("solvatia admin giveaway cancel " + "0".repeat(32), "No active giveaway");
        answer("solvatia admin giveaway list", other + " cancelled Cake");
        // The ended giveaway no longer shows as active in the list.
        assertFalse(answer("solvatia admin giveaway list", id).contains("active"));
    }
}
