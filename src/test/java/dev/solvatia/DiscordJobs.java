package dev.solvatia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.discord.DiscordStandIn;
import standin.server.StandInServer;

/** What the Discord job tests share: the stand-in server with the loopback Discord stand-in, and their steps. */
abstract class DiscordJobs {
    static final String TOKEN = "stand-in-token-abcdefghijklmnopqrstuvwxyz";
    @TempDir Path dir;
    DiscordStandIn discord;
    StandInServer server;

    Path data() { return dir.resolve("plugins/SolvaTia"); }

    /** A test's own changes to the shipped bot.yml, made before the start. */
    String botYml(String shipped) { return shipped; }

    /** Starts Discord and the server with the bot enabled for the stand-in's guild. */
    void start(String token) throws Exception {
        Files.createDirectories(data());
        try (var in = getClass().getClassLoader().getResourceAsStream("bot.yml")) {
            Files.writeString(data().resolve("bot.yml"), botYml(new String(in.readAllBytes())
                    .replaceFirst("(?m)^enabled: false", "enabled: true").replace("token: \"\"", "token: \"" + token + "\"")
                    .replace("guild-id: \"\"", "guild-id: \"" + DiscordStandIn.GUILD + "\"")
                    .replaceFirst("  channel-id: \"\"", "  channel-id: \"" + DiscordStandIn.PANEL + "\"")));
        }
        if (discord == null) discord = DiscordStandIn.start(TOKEN);
        System.setProperty("solvatia.discord.url", discord.baseUrl());
        server = StandInServer.start(dir);
        discord.printTo(server::print);
        server.addConsoleCommand("discord", discord::command);
        server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) server.stop();
        if (discord != null) discord.close();
    }

    String answer(String line, String text) {
        server.run(line);
        return expect(text);
    }

    String expect(String text) {
        return server.await(printed -> printed.contains(text), Duration.ofSeconds(20));
    }

    /** Has Steve ask for a code and Bob redeem it through the panel. */
    void link() {
        server.run("join Steve");
        Matcher code = Pattern.compile("link code is (\\w+)").matcher(answer("cmd Steve solvatia link", "link code is"));
        assertTrue(code.find());
        server.run("discord member 7 Bob");
        answer("discord click - 7 dd:panel:link", "modal for @Bob");
        server.run("discord modal 7 - code=" + code.group(1));
        // The player's message and the member's reply come in either order.
        expectAll("Linked **Steve** to Bob", "[Steve] [SolvaTia] Your account is now linked to Bob");
    }

    /** Waits for every text, in any order: answers to the console come on the main thread, after work done meanwhile. */
    void expectAll(String... texts) {
        var left = new java.util.ArrayList<>(java.util.List.of(texts));
        while (!left.isEmpty()) left.removeIf(server.await(line -> left.stream().anyMatch(line::contains), Duration.ofSeconds(20))::contains);
    }

    /** Runs a line whose answer names a confirmation token, and returns the token. */
    String token(String line) {
        Matcher token = Pattern.compile("(?:confirm |dd:confirm:)(\\w{6})").matcher(answer(line, "confirm"));
        assertTrue(token.find());
        return token.group(1);
    }
}
