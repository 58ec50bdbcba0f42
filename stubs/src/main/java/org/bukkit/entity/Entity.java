// Stand-in for the Bukkit API (not the real one): only what the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    World getWorld();
    Location getLocation();
}
