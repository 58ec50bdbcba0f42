package dev.solvatia.util;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * The only class that links against Adventure. Colors reaches it only after checking that
 * MiniMessage and the legacy serializer are present.
 */
public final class MiniMessageBridge {
    private MiniMessageBridge() {
    }

    /** MiniMessage text to legacy section-sign codes, for example "<red>Hi" to "§cHi". */
    public static String toLegacy(String text) {
        return LegacyComponentSerializer.legacySection().serialize(MiniMessage.miniMessage().deserialize(text));
    }
}
