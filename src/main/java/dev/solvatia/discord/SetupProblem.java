/*
 * An unchecked exception carrying a setup failure code; the exception message and key() both
 * derive from that code.
 */
package dev.solvatia.discord;

import java.util.Locale;

public final class SetupProblem extends IllegalStateException {
    public enum Code {CHANNEL_MISSING, BOT_UNAVAILABLE, CHANNEL_INVISIBLE, CHANNEL_PERMISSIONS,
        CONSOLE_PRIVATE, ACCESS_DENIED, RATE_LIMITED, RESTART_REQUIRED}

    private final Code code;

    public SetupProblem(Code code) {
        super("Discord setup: " + code.name().toLowerCase(Locale.ROOT));
        this.code = code;
    }

    /**
     * For example, CHANNEL_PERMISSIONS gives "setup-channel-permissions".
     */
    public String key() {
        return "setup-" + code.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
