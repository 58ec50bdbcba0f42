// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
    public EventException(String message) { super(message); }
}
