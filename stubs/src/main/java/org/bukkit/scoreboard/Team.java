// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.scoreboard;

public interface Team {
    enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }
    enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }
    OptionStatus getOption(Option option);
}
