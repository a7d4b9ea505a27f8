// Stand-in for the server API: a player respawns; handlers may change where.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        super(player);
        this.respawnLocation = respawnLocation;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    public void setRespawnLocation(Location location) { respawnLocation = location; }

    // The stand-in has no beds or respawn anchors: every respawn is at the world spawn.
    public boolean isBedSpawn() { return false; }
    public boolean isAnchorSpawn() { return false; }
}
