package dev.solvatia.util;

import java.util.concurrent.ThreadFactory;

/** Creates named daemon threads that use the plugin's class loader. */
public final class PluginThreads {

    private PluginThreads() {
    }

    public static ThreadFactory factory(String name) {
        return action -> {
            Thread thread = new Thread(action, name);
            // Daemon, so these threads never hold the JVM open, and every thread from one factory
            // shares this name.
            thread.setDaemon(true);
            thread.setContextClassLoader(PluginThreads.class.getClassLoader());
            return thread;
        };
    }
}
