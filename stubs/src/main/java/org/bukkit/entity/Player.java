// Stand-in for the server API: an online player, who stands somewhere and runs commands.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Player extends OfflinePlayer implements CommandSender {
    // What the player was told, colour codes and all.
    public final List<String> messages = new ArrayList<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(UUID id, String name, Location location) {
        super(id, name);
        this.location = location;
    }

    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }

    public boolean teleport(Location to) { return move(new PlayerTeleportEvent(this, to)); }

    // Fires the teleport (or portal) event; unless it is cancelled, moves the player and fires the
    // change of world.
    public boolean move(PlayerTeleportEvent event) {
        if (Bukkit.getServer().getPluginManager().callEvent(event).isCancelled()) return false;
        World from = getWorld();
        location = event.getTo();
        if (from != getWorld()) Bukkit.getServer().getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        return true;
    }

    // The player dies and respawns where the respawn event's handlers leave the spawn of the world.
    public void respawn() {
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, getWorld().getSpawnLocation());
        location = Bukkit.getServer().getPluginManager().callEvent(event).getRespawnLocation();
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Bukkit.getServer().print("[" + getName() + "] " + message.replaceAll("\u00a7.", ""));
    }

    @Override
    public boolean hasPermission(String permission) { return Bukkit.getServer().hasPermission(this, permission); }
}
