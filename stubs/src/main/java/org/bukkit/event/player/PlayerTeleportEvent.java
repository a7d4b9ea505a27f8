// Stand-in for the server API: a player is about to be moved; a handler may cancel it.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    /**
     * Final here, so handlers cannot change the destination, unlike Bukkit, which has setTo.
     */
    private final Location to;
    private boolean cancelled;

    public PlayerTeleportEvent(Player player, Location to) {
        super(player);
        this.to = to;
    }

    public Location getTo() { return to; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
