package dev.solvatia.util;

import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/** Rewrites MiniMessage tags when the optional Adventure runtime exists. */
public final class Colors {

    private Colors() {
    }

    private static final Pattern TAG = Pattern.compile("<[a-zA-Z#/!][^<>]*>");
    private static final boolean MINI_MESSAGE = present("net.kyori.adventure.text.minimessage.MiniMessage")
            && present("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");

    public static boolean miniMessage() {
        return MINI_MESSAGE;
    }

    public static String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', tags(text));
    }

    /** Converts MiniMessage only in strings that contain a tag or an escaped bracket. */
    public static String tags(String text) {
        if (text == null) return "";
        // Plain text without a tag or escaped bracket skips the MiniMessage round trip and comes
        // back unchanged.
        if (!MINI_MESSAGE || !(TAG.matcher(text).find() || text.contains("\\<"))) return text;
        try {
            return MiniMessageBridge.toLegacy(text);
        } catch (RuntimeException | LinkageError ignored) {
            return text;
        }
    }

    /** Escapes tags when a runtime user value must remain plain text. */
    public static String escapeTags(String text) {
        if (!MINI_MESSAGE || text == null || text.indexOf('<') < 0) return text;
        // Backslashes are doubled before brackets are escaped, because the reverse order would
        // double the backslash just added to each bracket.
        return text.replace("\\", "\\\\").replace("<", "\\<");
    }

    private static boolean present(String name) {
        try {
            // Passing false loads the class without initializing it, so probing runs none of its
            // static code.
            Class.forName(name, false, Colors.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
