// Stand-in for the server API: static access to the one running stand-in server.
package org.bukkit;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * Replaced on each start here, whereas the real Bukkit.setServer throws when a server is
     * already set.
     */
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}
