// Stand-in for the Paper server: holds the worlds, players and the one plug-in, and reads console
// lines. Start: java -jar <this jar> <plug-in jar>, in the folder that is the world container.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File container;
    private final PrintStream out;
    private final File knownFile;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print(message); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    private JavaPlugin plugin;
    private String pluginName;

    private Server(File container, PrintStream out) throws IOException {
        this.container = container;
        this.out = out;
        knownFile = new File(container, "known-players.txt");
        if (knownFile.isFile()) Files.readAllLines(knownFile.toPath()).forEach(n -> known.put(uuidOf(n), n));
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Server.class.getClassLoader());
        Server server = start(new File("."), loader, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.run(line);
        server.stop();
    }

    // Makes or loads the main world, then loads the plug-in named by the plugin.yml that the loader
    // finds, and enables it.
    public static Server start(File container, ClassLoader loader, PrintStream out) throws Exception {
        Server server = new Server(container.getCanonicalFile(), out);
        Bukkit.server = server;
        server.createWorld(new WorldCreator("world"));
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml in the plug-in");
            yml = new Yaml().load(in);
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((p, v) -> server.permissionDefaults.put(String.valueOf(p), v instanceof Map<?, ?> m ? String.valueOf(m.get("default")) : "op"));
        }
        String name = server.pluginName = String.valueOf(yml.get("name"));
        Collection<String> commands = yml.get("commands") instanceof Map<?, ?> c ? c.keySet().stream().map(String::valueOf).toList() : List.of();
        server.plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance();
        server.plugin.init(server, name, commands);
        server.pluginManager.setEnabled(name, true);
        server.plugin.onEnable();
        return server;
    }

    /**
     * Worlds are not saved on stop here, unlike a real shutdown; a spawn changed after creation is
     * kept only if its world was unloaded with save.
     */
    public void stop() {
        plugin.onDisable();
        pluginManager.setEnabled(pluginName, false);
        print("Server stopped.");
    }

    // One console line, then one tick.
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].startsWith("/")) dispatchCommand(console, line.trim().substring(1));
            else if (words.length > 1 && words[1].startsWith("/")) dispatchCommand(player(words[0]), line.trim().substring(words[0].length()).trim().substring(1));
            else switch (words[0]) {
                case "join" -> join(words[1], words.length > 2 ? getWorld(words[2]) : null);
                case "op" -> {
                    ops.add(uuidOf(words[1]));
                    print("Made " + words[1] + " a server operator");
                }
                case "portal" -> player(words[1]).move(new PlayerPortalEvent(player(words[1]), world(words[2]).getSpawnLocation()));
                case "respawn" -> player(words[1]).respawn();
                case "list" -> worlds.forEach(w -> {
                    print(w.toString());
                    w.getPlayers().forEach(p -> print("  " + p.getName() + " at " + p.getLocation() + " " + p.getGameMode()));
                });
                case "" -> {}
                default -> print("Unknown console line: " + line);
            }
        } catch (RuntimeException e) {
            print("Error: " + e.getMessage());
        }
        // Scheduled tasks advance only here, one tick per console line, while a real server ticks
        // on its own twenty times a second.
        scheduler.tick();
    }

    private Player player(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No such player online: " + name);
        return p;
    }

    private World world(String name) {
        World w = getWorld(name);
        if (w == null) throw new IllegalArgumentException("No such world loaded: " + name);
        return w;
    }

    // The player connects, standing at the spawn of the given world or of the main world.
    private void join(String name, World world) {
        // Each join makes a new Player at a world spawn, whereas a real server puts a returning
        // player back where they left.
        Player p = new Player(uuidOf(name), name, (world != null ? world : worlds.get(0)).getSpawnLocation());
        online.put(name.toLowerCase(), p);
        if (known.put(p.getUniqueId(), name) == null) {
            try {
                Files.write(knownFile.toPath(), known.values());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
    }

    // The offline-mode UUID of a name.
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void print(String line) { out.println(line); }

    public boolean hasPermission(Player player, String permission) {
        // Operators get every permission here, even one whose default is false, and a 'not op'
        // default is never granted; with real defaults, false is withheld from operators and 'not
        // op' is given to everyone else.
        return ops.contains(player.getUniqueId()) || "true".equals(permissionDefaults.get(permission));
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandSender getConsoleSender() { return console; }
    public File getWorldContainer() { return container; }
    public List<World> getWorlds() { return List.copyOf(worlds); }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public World createWorld(WorldCreator creator) {
        World world = getWorld(creator.name());
        if (world != null) return world;
        world = new World(new File(container, creator.name()));
        worlds.add(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    public boolean unloadWorld(World world, boolean save) {
        // Here only players inside block an unload: the main world can be unloaded too, and no
        // WorldUnloadEvent is fired, unlike the real server.
        if (!world.getPlayers().isEmpty()) return false;
        if (save) {
            try {
                world.save();
            } catch (IOException e) {
                return false;
            }
        }
        return worlds.remove(world);
    }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.values().stream().filter(name::equalsIgnoreCase).findFirst()
                .map(n -> new OfflinePlayer(uuidOf(n), n)).orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer cached = getOfflinePlayerIfCached(name);
        return cached != null ? cached : new OfflinePlayer(uuidOf(name), name);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) { return new OfflinePlayer(id, known.get(id)); }

    // Runs a command that the plug-in declared; any other is unknown.
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
