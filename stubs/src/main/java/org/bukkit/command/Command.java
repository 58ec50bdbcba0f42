// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private final String usage, permission, permissionMessage;

    protected Command(String name, String usage, String permission, String permissionMessage) {
        this.name = name; this.usage = usage;
        this.permission = permission; this.permissionMessage = permissionMessage;
    }
    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    public String getPermissionMessage() { return permissionMessage; }
}
