package dev.solvatia.util;

import java.lang.reflect.Method;

import org.bukkit.Server;

/** Recent ticks per second where the server reports them (Paper); Spigot has no such call. */
public final class Tps {
    /** Paper's Server.getTPS(), or null when the API lacks it. */
    private static final Method GET_TPS = find();

    private Tps() {
    }

    /** The one-minute average, or -1 when it is unknown. */
    public static double current(Server server) {
        if (GET_TPS == null || server == null) return -1;
        try {
            if (GET_TPS.invoke(server) instanceof double[] tps && tps.length > 0 && Double.isFinite(tps[0]) && tps[0] >= 0) return tps[0];
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Treated like a server without TPS.
        }
        return -1;
    }

    private static Method find() {
        try {
            // Looked up on the interface, so the call does not depend on the implementation class
            // being accessible.
            Method method = Server.class.getMethod("getTPS");
            return method.getReturnType() == double[].class ? method : null;
        } catch (NoSuchMethodException | LinkageError | SecurityException absent) {
            return null;
        }
    }
}
