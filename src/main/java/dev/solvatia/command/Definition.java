/*
 * Declares every plugin subcommand as a space-separated word path, a permission, a player-only
 * flag, a count of trailing arguments and a lookup key. The shared ALL table drives matching,
 * usage text, admin visibility and tab completion. Path words are compared through Words, so typed
 * and suggested words may be localised. Tab completion walks ALL, keeps only permitted entries,
 * and suggests the next path word or fixed argument values.
 */
package dev.solvatia.command;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * When remainder is true, `arguments` is a minimum and extra trailing words are accepted, so free
 * text such as a prefix or a reason can contain spaces.
 */
public record Definition(String path, String permission, boolean player, int arguments, boolean remainder, String key) {

    public String[] words() {
        // The empty path (the bare command) has zero words rather than one empty word.
        return path.isEmpty() ? new String[0] : path.split(" ");
    }

    /**
     * Builds usage text from the key. Zero-argument entries get no suffix, and unlisted keys fall
     * back to " <id>". For example, "admin unlink" with key admin-unlink gives "admin unlink
     * <uuid> <reason>".
     */
    public String usage(){String suffix=arguments==0?"":switch(key){case"giveaway-start"->" <seconds> <winners> <prize>";case"chat-inbound","chat-to-minecraft","chat-to-discord","chat-both"->" <on|off>";case"prefix"->" <text>";case"invite"->" <url>";case"language","global-language","bot-language"->" <en|tr|de|es|ru|auto>";case"admin-unlink"->" <uuid> <reason>";case"roles-preview","roles-sync"->" <uuid>";case"roles-cleanup-confirm"->" <token>";default->" <id>";};return path+suffix;}

    public boolean match(String[] args) {
        String[] words = words();
        // Count check, worked for "admin prefix" (2 words, 1 argument, remainder): 3 args pass
        // exactly, 5 pass through remainder, and 2 fail. Argument values themselves are never
        // inspected here.
        if (args.length != words.length + arguments && (!remainder || args.length < words.length + arguments)) return false;
        for (int i = 0; i < words.length; i++) {
            if (!Words.matches(words[i], args[i])) return false;
        }
        return true;
    }

    /**
     * Shorthand for the common case without a remainder.
     */
    static Definition d(String path, String permission, boolean player, int arguments, String key) {
        return new Definition(path, permission, player, arguments, false, key);
    }

    /**
     * "admin roles sync all" (0 arguments) and "admin roles sync" (1 argument) both require four
     * words, so the input "admin roles sync all" fits the length rule of both.
     */
    public static final List<Definition> ALL = List.of(
            d("", "solvatia.invite", false, 0, "invite-show"),
            d("help", "solvatia.help", false, 0, "help"),
            d("link", "solvatia.link", true, 0, "link"),
            d("status", "solvatia.status", true, 0, "status"),
            d("unlink", "solvatia.unlink", true, 0, "unlink"),
            d("language", "solvatia.language", true, 1, "language"),
            d("setinvite", "solvatia.admin.invite", false, 1, "invite"),
            d("admin invite", "solvatia.admin.invite", false, 1, "invite"),
            d("admin language", "solvatia.admin.language", false, 1, "global-language"),
            d("admin reload", "solvatia.admin.reload", false, 0, "reload"),
            d("admin status", "solvatia.admin.status", false, 0, "admin-status"),
            d("admin doctor", "solvatia.admin.doctor", false, 0, "doctor"),
            new Definition("admin prefix","solvatia.admin.prefix",false,1,true,"prefix"),
            d("admin bot guild", "solvatia.admin.bot.guild", false, 1, "bot-guild"),
            d("admin bot language", "solvatia.admin.language", false, 1, "bot-language"),
            d("admin bot enable", "solvatia.admin.bot", false, 0, "bot-enable"),
            d("admin bot disable", "solvatia.admin.bot", false, 0, "bot-disable"),
            d("admin bot restart", "solvatia.admin.bot", false, 0, "bot-restart"),
            d("admin panel channel", "solvatia.admin.panel.channel", false, 1, "panel-channel"),
            d("admin panel send", "solvatia.admin.panel.send", false, 0, "panel-send"),
            d("admin panel refresh", "solvatia.admin.panel.refresh", false, 0, "panel-refresh"),
            d("admin panel enable", "solvatia.admin.panel.toggle", false, 0, "panel-enable"),
            d("admin panel disable", "solvatia.admin.panel.toggle", false, 0, "panel-disable"),
            d("admin console channel", "solvatia.admin.console.channel", false, 1, "console-channel"),
            d("admin console enable", "solvatia.admin.console.toggle", false, 0, "console-enable"),
            d("admin console disable", "solvatia.admin.console.toggle", false, 0, "console-disable"),
            d("admin console commands enable", "solvatia.admin.console.commands", false, 0, "commands-enable"),
            d("admin console commands disable", "solvatia.admin.console.commands", false, 0, "commands-disable"),
            new Definition("admin unlink","solvatia.admin.unlink",false,2,true,"admin-unlink"),
            d("admin roles status","solvatia.admin.roles.status",false,0,"roles-status"),
            d("admin roles preview","solvatia.admin.roles.preview",false,1,"roles-preview"),
            d("admin roles sync all","solvatia.admin.roles.sync.all",false,0,"roles-sync-all"),
            d("admin roles sync","solvatia.admin.roles.sync",false,1,"roles-sync"),
            d("admin roles cleanup preview","solvatia.admin.roles.cleanup.preview",false,0,"roles-cleanup-preview"),
            d("admin roles cleanup confirm","solvatia.admin.roles.cleanup.confirm",false,1,"roles-cleanup-confirm"),
            d("chat","solvatia.chat.preferences",true,1,"chat-inbound"),
            d("admin chat discord-minecraft","solvatia.admin.chat",false,1,"chat-to-minecraft"),
            d("admin chat minecraft-discord","solvatia.admin.chat",false,1,"chat-to-discord"),
            d("admin chat both","solvatia.admin.chat",false,1,"chat-both"),
            d("admin chat channel","solvatia.admin.chat.channel",false,1,"chat-channel"),
            new Definition("admin giveaway start","solvatia.admin.giveaway.start",false,3,true,"giveaway-start"),
            d("admin giveaway end","solvatia.admin.giveaway.end",false,1,"giveaway-end"),
            d("admin giveaway cancel","solvatia.admin.giveaway.cancel",false,1,"giveaway-cancel"),
            d("admin giveaway list","solvatia.admin.giveaway.list",false,0,"giveaway-list"));

    /**
     * True when the permission test passes for at least one "admin ..." entry. "setinvite" is not
     * counted, because its path lacks that prefix.
     */
    public static boolean adminVisible(java.util.function.Predicate<String> allowed){return ALL.stream().anyMatch(d->d.path.startsWith("admin ")&&allowed.test(d.permission));}

    /**
     * `allowed` is a permission test, and `player` says whether the sender is a player;
     * player-only entries are hidden otherwise.
     */
    public static List<String> tabs(String[] args, String lang, boolean player, java.util.function.Predicate<String> allowed) {
        if (args.length == 0) return List.of();
        // Index of the word being typed. Every word before it must already match the entry's path.
        int pos = args.length - 1;
        // Keeps the first-seen order and drops duplicates, since many entries offer the same word,
        // such as "admin".
        Set<String> out = new LinkedHashSet<>();
        for (Definition d : ALL) {
            if (!allowed.test(d.permission) || d.player && !player) continue;
            String[] words = d.words();
            boolean match = true;
            // A typed word beyond the entry's path length rules the entry out, because argument
            // positions are not matched against anything.
            for (int i = 0; i < pos; i++) if (i >= words.length || !Words.matches(words[i], args[i])) {
                match = false;
                break;
            }
            if (!match) continue;
            // Example: for args ["admin", "bo"], pos is 1, and each permitted admin entry offers
            // its second word, localised by Words.display.
            if (pos < words.length)
                out.add(Words.display(words[pos], lang));
            else if (pos == words.length && (d.key.equals("language") || d.key.equals("global-language") || d.key.equals("bot-language")))
                out.addAll(List.of("en", "tr", "de", "es", "ru", "auto"));
            else if(pos==words.length&&java.util.Set.of("chat-inbound","chat-to-minecraft","chat-to-discord","chat-both").contains(d.key))out.addAll(List.of(Words.display("on",lang),Words.display("off",lang)));
        }
        // At the first word, "admin" is offered when any admin entry is permitted, and "setinvite"
        // when its permission passes.
        if (pos == 0) {
            if (adminVisible(allowed))
                out.add(Words.display("admin", lang));
            if (allowed.test("solvatia.admin.invite")) out.add(Words.display("setinvite", lang));
        }
        // Prefix match on the Words.plain form of both sides. An empty current word keeps every
        // candidate.
        return out.stream().filter(v -> Words.plain(v).startsWith(Words.plain(args[pos]))).toList();
    }
}
