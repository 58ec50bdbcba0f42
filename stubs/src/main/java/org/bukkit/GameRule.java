// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> ANNOUNCE_ADVANCEMENTS = new GameRule<>("announceAdvancements", Boolean.class);
    public static final GameRule<Boolean> SHOW_DEATH_MESSAGES = new GameRule<>("showDeathMessages", Boolean.class);
    private final String name;
    private final Class<T> type;
    private GameRule(String name, Class<T> type) { this.name = name; this.type = type; }
    public String getName() { return name; }
    public Class<T> getType() { return type; }
    public static GameRule<?> getByName(String name) {
        // Only two rules exist here; other names that Bukkit defines give null.
        for (GameRule<?> rule : new GameRule<?>[] {ANNOUNCE_ADVANCEMENTS, SHOW_DEATH_MESSAGES}) if (rule.name.equals(name)) return rule;
        return null;
    }
}
