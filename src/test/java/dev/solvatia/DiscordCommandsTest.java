package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.solvatia.discord.ServerInfo;
import dev.solvatia.discord.StatusCard;
import dev.solvatia.language.Messages;

import java.nio.file.Files;
import java.time.Instant;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dv8tion.jda.api.entities.MessageEmbed;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.discord.DiscordStandIn;

/** The Discord commands, presence, channel topic and status card, in the stand-in server with the Discord stand-in. */
class DiscordCommandsTest extends DiscordJobs {
    /**
     * The identity unless a test sets it before start.
     */
    UnaryOperator<String> bot = UnaryOperator.identity();

    @Override String botYml(String shipped) { return bot.apply(shipped); }

    /** Turns a section's first "enabled: false" on, and sets its first channel-id. */
    static String enable(String yml, String section, String channel) {
        // Matches the section name at the start of a line, at most one indented comment line, then
        // "  enabled: false". For example, whois:\n  # ...\n  enabled: false. The test fails if
        // the section is not found in that shape.
        Matcher at = Pattern.compile("(?m)^" + section + ":\\n(?:  #.*\\n)?  enabled: false").matcher(yml);
        assertTrue(at.find(), section);
        // The replacement starts at the section, so the first enabled: false it changes is the
        // section's own. The first empty channel-id after that point may belong to a later section
        // if this one has none.
        String head = yml.substring(0, at.start()), tail = yml.substring(at.start()).replaceFirst("enabled: false", "enabled: true");
        return head + (channel == null ? tail : tail.replaceFirst("channel-id: \"\"", "channel-id: \"" + channel + "\""));
    }

    /** Runs the timers ten times faster, so presence and the status card tick within seconds. */
    void fastTicks() { System.setProperty("standin.tick-millis", "5"); }

    /**
     * Runs after each test whether fastTicks was called or not.
     */
    @AfterEach
    void normalTicks() { System.clearProperty("standin.tick-millis"); }

    @Test
    void whoisFindsALinkByNameMentionOrIdForStaffOnly() throws Exception {
        // whois is off in the shipped file, as the other tests' registered lists show.
        bot = yml -> enable(yml, "whois", null);
        start(TOKEN);
        expect("commands registered: whois, server, players, ip, links, help");
        link();
        String bob = "100000000000000507";
        assertTrue(answer("discord slash Owner whois query=Steve", "reply to @Owner (ephemeral)")
                .contains("**Steve** is linked to <@" + bob + "> (Bob) since <t:"));
        // Steve is still joined, so the answer ends with Online now; after the quit it shows Last
        // seen instead.
        assertTrue(answer("discord slash Owner whois query=<@" + bob + ">", "**Steve** is linked").endsWith("\nOnline now"));
        server.run("quit Steve");
        assertTrue(answer("discord slash Owner whois query=" + bob, "**Steve** is linked").contains("\nLast seen <t:"));
        answer("discord slash Owner whois query=Nobody", "No player or link found for Nobody");
        answer("discord slash Owner whois query=@not-a-name", "No player or link found for @");
        // Member 7 holds no staff rights.
        answer("discord slash 7 whois query=Steve", "You do not have permission");
    }

    @Test
    void informationCommandsAnswerAsSlashAndPrefixCommands() throws Exception {
        Files.createDirectories(data());
        try (var in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // Writes config.yml before start, which only writes bot.yml. The values set are the
            // two addresses, one link whose URL has parentheses, and one extra server field.
            Files.writeString(data().resolve("config.yml"), new String(in.readAllBytes())
                    .replace("java-address: \"\"", "java-address: \"play.example.com\"").replace("bedrock-address: \"\"", "bedrock-address: \"be.example.com:19132\"")
                    .replace("links: []", "links: [{name: Wiki, url: \"https://example.com/(wiki)\"}]")
                    .replace("server-fields: []", "server-fields: [{name: Mode, value: Survival}]"));
        }
        start(TOKEN);
        expect("commands registered: server, players, ip, links, help");
        assertEquals(Set.of("server", "players", "ip", "links", "help"), discord.commands().keySet());
        server.run("join Alice");
        server.run("join Zed");
        // Zed is vanished, so the counts show 1/20 and the list shows only Alice.
        server.run("meta Zed vanished true");
        server.run("discord member 7 Bob");
        assertTrue(answer("discord slash 7 server", "reply to @Bob").endsWith("Minecraft Server **Players:** 1/20 · **Version:** 1.21.4\n\n**Mode**\nSurvival"));
        assertTrue(answer("discord slash 7 players", "reply to @Bob").endsWith("Players online: 1\nAlice"));
        assertTrue(answer("discord slash 7 ip", "reply to @Bob").endsWith("**Java Edition**\nplay.example.com\n\n**Bedrock Edition**\nbe.example.com:19132"));
        // The parentheses in the URL come back percent-encoded.
        assertTrue(answer("discord slash 7 links", "reply to @Bob").endsWith("Links **Wiki**\nhttps://example.com/%28wiki%29"));
        answer("discord slash 7 help", "Commands you can use here.");
        // Owner gets the staff help text, while Bob gets the shorter one.
        answer("discord slash Owner help", "All commands, including staff tools.");
        answer("discord say general 7 dy!players", "Players online: 1");
        answer("discord say general 7 dy!ip", "Server addresses");
    }

    @Test
    void informationCommandsAreRefusedOutsideTheInformationChannels() throws Exception {
        // Limits the information commands to the panel channel.
        bot = yml -> yml.replace("information-channel-ids: []", "information-channel-ids: [\"" + DiscordStandIn.PANEL + "\"]");
        start(TOKEN);
        expect("commands registered: server, players, ip, links, help");
        server.run("discord member 7 Bob");
        assertTrue(answer("discord slash 7 server", "reply to @Bob (ephemeral)").endsWith("Use this command in an information channel."));
        // The trailing #panel sends the slash command from the panel channel, where it is allowed.
        answer("discord slash 7 server #panel", "Minecraft Server **Players:** 0/20");
        answer("discord say general 7 dy!links", "Use this command in an information channel.");
        answer("discord say panel 7 dy!links", "No links are set.");
        // help still answers outside the information channels.
        answer("discord slash 7 help", "Commands you can use here.");
    }

    @Test
    void whoisAllowsItsRolesAndIsNotRedeployedUnchanged() throws Exception {
        // Anchoring on the following notices section edits only the allowed-role-ids list that
        // sits right before it.
        bot = yml -> enable(yml, "whois", null).replace("allowed-role-ids: []\n\nnotices", "allowed-role-ids: [\"" + DiscordStandIn.ROLE_MEMBER + "\"]\n\nnotices");
        start(TOKEN);
        expect("commands registered: whois, server, players, ip, links, help");
        var whois = discord.commands().get("whois");
        // The command is registered with no default member permissions.
        assertTrue(whois.path("default_member_permissions").isNull());
        assertEquals("query", whois.path("options").path(0).path("name").asText());
        server.run("discord member 7 Carol Staff");
        server.run("discord member 8 Dave Member");
        answer("discord slash 7 whois query=Steve", "You do not have permission");
        answer("discord slash 8 whois query=Steve", "No player or link found for Steve");
        server.run("solvatia admin bot restart");
        expectAll("restarted", "Discord bot connected");
        expect("commands registered:");
        // An unchanged version after the restart means the command was not registered again.
        assertEquals(whois.path("version").asText(), discord.commands().get("whois").path("version").asText());
    }

    @Test
    void presenceAndTopicTurnedOnByAReloadShowThePlayerCountAndTheTopicGoesOfflineOnStop() throws Exception {
        fastTicks();
        // Sets the chat channel, which the topic is written to.
        bot = yml -> yml.replaceFirst("(?m)^chat:\\n(  #.*\\n)?  channel-id: \"\"", "chat:\n  channel-id: \"" + DiscordStandIn.GENERAL + "\"");
        start(TOKEN);
        expect("Discord bot connected");
        // Enables presence and topic in the file on disk, so only the reload turns them on.
        Files.writeString(data().resolve("bot.yml"), enable(enable(Files.readString(data().resolve("bot.yml")), "presence", null), "channel-topic", null));
        answer("solvatia admin reload", "Configuration reloaded");
        // Presence and topic are sent on different connections, so they print in either order.
        var left = new java.util.ArrayList<>(java.util.List.of("bot presence: 0/20 players online",
                "[discord #general] channel changed: {\"topic\":\"Online 0/20 · TPS "));
        while (!left.isEmpty()) left.removeIf(server.await(line -> left.stream().anyMatch(line::contains), java.time.Duration.ofSeconds(20))::contains);
        server.run("join Alice");
        expect("bot presence: 1/20 players online");
        server.stop();
        // On stop the topic is replaced with Server offline.
        expect("[discord #general] channel changed: {\"topic\":\"Server offline\"}");
    }

    @Test
    void theStatusCardIsEditedInPlaceRepostedWhenDeletedAndSetOfflineOnStop() throws Exception {
        fastTicks();
        bot = yml -> enable(yml, "status-card", DiscordStandIn.GENERAL);
        start(TOKEN);
        // Group 1 captures the card's message id and group 2 the player count.
        Pattern card = Pattern.compile("\\[discord #general (\\d+)] ### Minecraft Server \\*\\*Status:\\*\\* Online · \\*\\*Players:\\*\\* (\\d)/20");
        Matcher first = card.matcher(expect("**Status:** Online"));
        assertTrue(first.find() && first.group(2).equals("0"));
        server.run("join Alice");
        expect("[discord #general edit " + first.group(1) + "] ### Minecraft Server **Status:** Online · **Players:** 1/20");
        // After the delete, the next update must post a new card with a new id, leaving one
        // message in the channel.
        discord.delete(first.group(1));
        server.run("join Bob");
        Matcher second = card.matcher(expect("**Players:** 2/20"));
        assertTrue(second.find());
        assertNotEquals(first.group(1), second.group(1));
        assertEquals(1, discord.messages(DiscordStandIn.GENERAL).size());
        // Once the new card is edited, the plug-in has stored it (the stand-in prints a post before the answer arrives).
        server.run("join Carol");
        expect("[discord #general edit " + second.group(1) + "] ### Minecraft Server **Status:** Online · **Players:** 3/20");
        server.stop();
        expect("[discord #general edit " + second.group(1) + "] ### Minecraft Server **Status:** Offline");
    }

    @Test
    void theStatusCardShowsTpsOnlyWhenKnownAndOnlyTheStateWhenOffline() throws Exception {
        Messages messages = Messages.load(dir);
        var server = new ServerInfo.Snapshot("Lobby", "1.21", 3, 20);
        // A TPS of 25 is shown as 🟢 20.0. By the calls below, 16 is yellow, 14.9 is red, -1 hides
        // the TPS field, and an offline card has only its status.
        MessageEmbed online = StatusCard.card(messages, "en", new StatusCard.Snapshot(server, 25), true, Instant.EPOCH);
        assertEquals("Lobby", online.getTitle());
        // Strips the Started field's relative timestamp so the rest can be compared exactly.
        assertEquals("Status=Online Players=3/20 Version=1.21 TPS=🟢 20.0 Started", fields(online).replaceAll("=<t:\\d+:R>$", ""));
        assertTrue(fields(StatusCard.card(messages, "en", new StatusCard.Snapshot(server, 16), true, Instant.EPOCH)).contains("TPS=🟡 16.0"));
        assertTrue(fields(StatusCard.card(messages, "en", new StatusCard.Snapshot(server, 14.9), true, Instant.EPOCH)).contains("TPS=🔴 14.9"));
        assertFalse(fields(StatusCard.card(messages, "en", new StatusCard.Snapshot(server, -1), true, Instant.EPOCH)).contains("TPS"));
        assertEquals("Status=Offline", fields(StatusCard.card(messages, "en", new StatusCard.Snapshot(server, 19), false, Instant.EPOCH)));
    }

    /**
     * Joins each embed field as name=value, separated by spaces.
     */
    private static String fields(MessageEmbed card) {
        return String.join(" ", card.getFields().stream().map(field -> field.getName() + "=" + field.getValue()).toList());
    }
}
