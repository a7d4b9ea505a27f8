/*
 * Runs a Bukkit plugin that lets players create their own overworld worlds, records who owns each,
 * and limits entry to the owner, invited players, anyone while the world is open, or holders of
 * smp.admin. onCommand sends each subcommand to a handle method. These methods read and change the
 * shared worlds map and its ownerIndex reverse map, then call saveData to write the worlds map to
 * smp-data.yml; ownerIndex is rebuilt from that data on load. World folders can live under a
 * configurable storage root inside the world container, reached through a symbolic link, or a
 * junction on Windows, named after the world. Event handlers cancel or undo moves into tracked
 * worlds the player may not enter, and reapply the border when a tracked world loads.
 */
package org.taltedex.taltedex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * This one instance is the plugin entry point, the event listener and the command executor, so
 * registerEvents and setExecutor both receive this.
 */
public final class taltedex extends JavaPlugin implements Listener {

    // --- In-memory state ---
    private final Map<String, SmpWorld> worlds = new HashMap<>();
    /**
     * Reverse index from owner UUID to the names of the worlds that owner holds. handleCreate,
     * handleDelete and loadData keep it in step with the worlds map, which is keyed by Bukkit
     * world name. It backs the per-player limit and host-name lookups.
     */
    private final Map<UUID, Set<String>> ownerIndex = new HashMap<>();

    /**
     * Set in onEnable. dataCfg is loaded once and then rewritten in place by every saveData call.
     */
    private File dataFile;
    private YamlConfiguration dataCfg;

    // Config
    private int maxWorldsPerPlayer;
    /**
     * A value of zero means no server-wide cap. The cap is compared with worlds.size(), which
     * counts tracked worlds whether they are loaded or not.
     */
    private int maxWorldsTotal;
    /**
     * Folder inside the world container that holds linked world storage. It is never blank after
     * loadSettings.
     */
    private String worldsRootName;
    /**
     * When false, worlds are created as plain folders in the container, and links to existing
     * storage are not repaired.
     */
    private boolean useSymlinks;

    // World border
    private boolean borderEnabled;
    /**
     * At least 16 after loadSettings. It is passed to WorldBorder.setSize as the full side length.
     */
    private double borderDiameter;   // in blocks
    /**
     * applyBorderIfEnabled caps this below half the diameter.
     */
    private int borderWarning;       // in blocks

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so edits made by the server owner
        // are kept.
        saveDefaultConfig();
        // Must run before the directory creation below, because getWorldsRootPath needs
        // worldsRootName.
        loadSettings();

        // Ensure the worlds root folder exists
        try { Files.createDirectories(getWorldsRootPath()); } catch (IOException ignored) {}

        // Events
        getServer().getPluginManager().registerEvents(this, this);

        // Commands
        if (getCommand("smp") != null) getCommand("smp").setExecutor(this);
        // A command absent from plugin.yml gives null here and is skipped, so enabling does not
        // fail.
        if (getCommand("psgamemode") != null) getCommand("psgamemode").setExecutor(this);

        // Data file
        dataFile = new File(getDataFolder(), "smp-data.yml");
        // A missing file gives an empty configuration, which loadData treats as no tracked worlds.
        dataCfg = YamlConfiguration.loadConfiguration(dataFile);
        loadData();

        // Ensure symlinks exist & borders applied for tracked worlds
        if (useSymlinks) {
            // Repairs links only for worlds whose storage folder exists. Worlds stored directly in
            // the container are left as they are.
            for (String w : worlds.keySet()) {
                tryCreateLinkIfTargetExists(w);
            }
        }
        // Worlds loaded before this listener was registered never reached onWorldLoad, so their
        // borders are applied here.
        for (World w : Bukkit.getWorlds()) {
            if (worlds.containsKey(w.getName())) applyBorderIfEnabled(w);
        }

        // A limit of zero is printed as unlimited. The diameter is cast to int only for display.
        getLogger().info("TalteDex enabled. Worlds tracked=" + worlds.size()
                + " | per-player=" + (maxWorldsPerPlayer == 0 ? "unlimited" : maxWorldsPerPlayer)
                + " | total=" + (maxWorldsTotal == 0 ? "unlimited" : maxWorldsTotal)
                + " | root=" + worldsRootName
                + " | links=" + useSymlinks
                + " | border=" + (borderEnabled ? (int)borderDiameter + " blocks" : "disabled"));
    }

    @Override
    public void onDisable() {
        // Every change is already saved when it is made; this final write stores the map state
        // once more on shutdown.
        saveData();
    }

    // ---------------- Config ----------------
    private void loadSettings() {
        // A config value of 0 for either world limit means unlimited.
        maxWorldsPerPlayer = Math.max(0, getConfig().getInt("max-worlds-per-player", 1));
        // max-worlds-total defaults to 0, meaning unlimited. Negative values clamp to 0 and are
        // therefore also unlimited.
        maxWorldsTotal     = Math.max(0, getConfig().getInt("max-worlds-total", 0));
        // Optional covers an explicit null value. The trim and the empty check below fall back to
        // the default for a blank setting.
        worldsRootName     = Optional.ofNullable(getConfig().getString("worlds-root", "SMPWORLDS")).orElse("SMPWORLDS").trim();
        if (worldsRootName.isEmpty()) worldsRootName = "SMPWORLDS";
        useSymlinks        = getConfig().getBoolean("use-symlinks", true);

        // World border
        borderEnabled   = getConfig().getBoolean("world-border-enabled", true);
        // Diameter is clamped to at least 16 blocks, and the warning distance to at least 0.
        borderDiameter  = Math.max(16.0, getConfig().getDouble("world-border-diameter", 1000.0));
        // Example: a configured diameter of 4 becomes 16, and a warning of -3 becomes 0.
        borderWarning   = Math.max(0, getConfig().getInt("world-border-warning", 10));
    }

    // ---------------- Commands ----------------
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Both commands share this executor, so dispatch uses the registered command name rather
        // than the alias in label.
        String cname = cmd.getName().toLowerCase(Locale.ROOT);

        // /psgamemode <creative|survival> [player]
        if (cname.equals("psgamemode")) {
            if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
            handlePsgamemode(p, args);
            return true;
        }

        // Returning false for a command that is not ours lets Bukkit print its usage text.
        if (!cname.equals("smp")) return false;

        if (args.length == 0) {
            sender.sendMessage(color("&eUsage: /smp <create|invite|uninvite|open|close|join|leave|info|delete|reload>"));
            return true;
        }

        // Only the subcommand is lower-cased. Player and world arguments keep their case.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // Either the reload node or the admin node is enough.
                if (!sender.hasPermission("smp.reload") && !sender.hasPermission("smp.admin")) { noPerm(sender); return true; }
                // reloadConfig reads config.yml from disk and loadSettings copies it into the
                // fields. Tracked worlds and smp-data.yml are not touched.
                reloadConfig();
                loadSettings();
                // Recreate the root folder and reapply borders for loaded SMP worlds
                try { Files.createDirectories(getWorldsRootPath()); } catch (IOException ignored) {}
                // Only loaded worlds get the new border now. Unloaded tracked worlds get it when
                // they next load, through onWorldLoad or ensureWorldLoaded.
                for (World w : Bukkit.getWorlds()) {
                    if (worlds.containsKey(w.getName())) applyBorderIfEnabled(w);
                }
                sender.sendMessage(color("&aConfig reloaded. &7per-player=&f" +
                        (maxWorldsPerPlayer == 0 ? "unlimited" : maxWorldsPerPlayer)
                        + " &7total=&f" + (maxWorldsTotal == 0 ? "unlimited" : maxWorldsTotal)
                        + " &7border=&f" + (borderEnabled ? (int)borderDiameter + "b" : "disabled")));
                return true;
            }
            case "create" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                if (!sender.hasPermission("smp.create")) { noPerm(sender); return true; }
                // Without a name, defaultWorldNameFor picks a free smp_ name. Either way,
                // handleCreate sanitizes the result.
                String nameArg = args.length >= 2 ? args[1] : defaultWorldNameFor(p);
                handleCreate(p, nameArg);
                return true;
            }
            case "invite", "uninvite" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                if (!sender.hasPermission("smp.invite")) { noPerm(sender); return true; }
                if (args.length < 2) { sender.sendMessage(color("&cUsage: /smp " + sub + " <player> [world]")); return true; }
                // The optional third argument chooses which owned world is used. Without it,
                // requireOwnedWorld needs the sender to own exactly one world.
                handleInvite(p, args[1], args.length >= 3 ? args[2] : null, "invite".equals(sub));
                return true;
            }
            case "open", "close" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                // Opening and closing each have their own permission node.
                if (!sender.hasPermission(sub.equals("open") ? "smp.open" : "smp.close")) { noPerm(sender); return true; }
                handleOpenClose(p, sub.equals("open"), args.length >= 2 ? args[1] : null);
                return true;
            }
            case "join" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                if (!sender.hasPermission("smp.join")) { noPerm(sender); return true; }
                if (args.length < 2) { sender.sendMessage(color("&cUsage: /smp join <host|world>")); return true; }
                handleJoin(p, args[1]);
                return true;
            }
            case "leave" -> {
                // leave, info and delete check no permission node here. handleDelete checks
                // ownership or admin itself, and info shows any tracked world.
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                handleLeave(p);
                return true;
            }
            case "info" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                handleInfo(p, args.length >= 2 ? args[1] : null);
                return true;
            }
            case "delete" -> {
                if (!(sender instanceof Player p)) { sender.sendMessage("Players only."); return true; }
                handleDelete(p, args.length >= 2 ? args[1] : null);
                return true;
            }
            default -> {
                sender.sendMessage(color("&cUnknown subcommand."));
                return true;
            }
        }
    }

    // /psgamemode <c|creative|s|survival> [player]
    private void handlePsgamemode(Player sender, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(color("&eUsage: /psgamemode <creative|survival> [player]"));
            return;
        }
        World w = sender.getWorld();
        SmpWorld smp = worlds.get(w.getName());
        // Outside SMP worlds only admins may run this. Inside one, the owner or an admin may.
        if (smp == null && !sender.hasPermission("smp.admin")) {
            sender.sendMessage(color("&cYou must be in an SMP world to use this."));
            return;
        }
        if (smp != null && !smp.owner.equals(sender.getUniqueId()) && !sender.hasPermission("smp.admin")) {
            sender.sendMessage(color("&cOnly the owner can use /psgamemode in this world."));
            return;
        }

        GameMode gm;
        // Only creative and survival are accepted, each with a one-letter short form.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "c", "creative" -> gm = GameMode.CREATIVE;
            case "s", "survival" -> gm = GameMode.SURVIVAL;
            default -> { sender.sendMessage(color("&cInvalid mode. Use creative or survival.")); return; }
        }

        Player target = sender;
        if (args.length >= 2) {
            // The target must be online and match the name exactly.
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) { sender.sendMessage(color("&cPlayer not online: &f" + args[1])); return; }
            // Non-admins may only target players standing in their own world, compared by world
            // name.
            if (!sender.hasPermission("smp.admin") && !w.getName().equals(target.getWorld().getName())) {
                sender.sendMessage(color("&cTarget must be in your SMP world."));
                return;
            }
        }
        target.setGameMode(gm);
        String gmName = gm.name().toLowerCase(Locale.ROOT);
        if (target.equals(sender)) sender.sendMessage(color("&aGamemode set to &f" + gmName));
        else {
            sender.sendMessage(color("&aSet &f" + target.getName() + "&a's gamemode to &f" + gmName));
            target.sendMessage(color("&aYour gamemode was set to &f" + gmName + "&a by &f" + sender.getName()));
        }
    }

    // ---------------- /smp create ----------------
    private void handleCreate(Player p, String rawName) {
        // Example: with max-worlds-total 5 and five tracked worlds, a non-admin is refused. Admins
        // bypass this cap and the per-player cap.
        if (maxWorldsTotal > 0 && worlds.size() >= maxWorldsTotal && !p.hasPermission("smp.admin")) {
            p.sendMessage(color("&cServer world limit reached (&f" + worlds.size() + "/" + maxWorldsTotal + "&c)."));
            return;
        }

        // Example: "My World!" is lower-cased, and the space and the "!" each become "_", giving
        // "my_world_".
        String worldName = sanitizeWorldName(rawName);
        // Loaded worlds, tracked (possibly unloaded) worlds and any folder of that name in the
        // container block reuse of a name.
        if (Bukkit.getWorld(worldName) != null || worlds.containsKey(worldName)
                || Files.exists(getContainerPath().resolve(worldName))) {
            p.sendMessage(color("&cWorld already exists: &f" + worldName));
            return;
        }

        Set<String> owned = getOwnedWorlds(p.getUniqueId());
        if (maxWorldsPerPlayer > 0 && owned.size() >= maxWorldsPerPlayer && !p.hasPermission("smp.admin")) {
            p.sendMessage(color("&cYou already host &f" + owned.size() + " &cworld(s). Limit: &f" + maxWorldsPerPlayer));
            return;
        }

        // Symlink BEFORE Multiverse import.
        boolean linked = useSymlinks && tryCreateLinkFor(worldName);

        p.sendMessage(color("&7Creating world &f" + worldName + "&7..."));
        // The link from tryCreateLinkFor must exist before createWorld, so the server writes the
        // new world through it into the storage root. Without a link, createWorld makes a plain
        // folder in the container.
        WorldCreator creator = new WorldCreator(worldName).environment(World.Environment.NORMAL);
        // Returns null on failure. This happens before the world is added to either map, so no
        // tracking has to be undone.
        World newWorld = Bukkit.createWorld(creator);
        if (newWorld == null) {
            p.sendMessage(color("&cFailed to create world."));
            return;
        }

        // Safe spawn + GR
        Location safe = findSafeSpawnNear(newWorld, newWorld.getSpawnLocation(), 8);
        // The spawn is moved to the spot found, and SPAWN_RADIUS 0 keeps players spawning on that
        // exact block instead of being spread around it.
        newWorld.setSpawnLocation(safe.getBlockX(), safe.getBlockY(), safe.getBlockZ());
        newWorld.setGameRule(GameRule.SPAWN_RADIUS, 0);
        // The border centers on the spawn location, so this call has to come after
        // setSpawnLocation.
        applyBorderIfEnabled(newWorld);

        // Persist
        SmpWorld smp = new SmpWorld(worldName, p.getUniqueId(), false, new HashSet<>());
        // New worlds start closed with no invites, so only the owner and admins pass canAccess.
        worlds.put(worldName, smp);
        ownerIndex.computeIfAbsent(p.getUniqueId(), k -> new HashSet<>()).add(worldName);
        saveData();

        // Multiverse visibility
        if (isPluginEnabled("Multiverse-Core")) {
            // Runs as the console after the world is loaded and tracked, so the mv import command
            // finds an existing world.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mv import " + worldName + " NORMAL");
        }

        // Warns only when links were wanted. With use-symlinks off, storage in the container is
        // the expected layout.
        if (!linked && useSymlinks) {
            getLogger().warning("World '" + worldName + "' stored in server root (link creation failed). " +
                    "Enable symlinks/junctions to store in " + worldsRootName);
        }

        p.sendMessage(color("&aWorld created: &f" + worldName));
        p.teleport(safe);
    }

    // ---------------- /smp invite ----------------
    private void handleInvite(Player p, String targetName, String worldArg, boolean add) {
        String worldName = requireOwnedWorld(p, worldArg); if (worldName == null) return;
        SmpWorld smp = worlds.get(worldName);

        // Checks the server's name cache first, then falls back to the name-based getOfflinePlayer
        // lookup.
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(targetName);
        if (target == null) target = Bukkit.getOfflinePlayer(targetName);
        if (target == null || target.getUniqueId() == null) { p.sendMessage(color("&cPlayer not found: ") + targetName); return; }

        if (add) {
            // add and remove report whether the set changed. That choice picks the message and
            // skips the save when nothing changed.
            if (smp.invited.add(target.getUniqueId())) {
                saveData();
                p.sendMessage(color("&aInvited &f" + (target.getName() != null ? target.getName() : targetName) + "&a to &f" + worldName));
            } else p.sendMessage(color("&eAlready invited."));
        } else {
            if (smp.invited.remove(target.getUniqueId())) {
                saveData();
                p.sendMessage(color("&aRemoved invite for &f" + (target.getName() != null ? target.getName() : targetName) + "&a from &f" + worldName));
            } else p.sendMessage(color("&eThey weren't invited."));
        }
    }

    // ---------------- /smp open|close ----------------
    private void handleOpenClose(Player p, boolean open, String worldArg) {
        String worldName = requireOwnedWorld(p, worldArg); if (worldName == null) return;
        SmpWorld smp = worlds.get(worldName);
        // An open world lets anyone pass canAccess. Invites are kept and apply again once the
        // world is closed.
        smp.open = open;
        saveData();
        p.sendMessage(color((open ? "&aOpened " : "&aClosed ") + "&f" + worldName + "&a to public."));
    }

    // ---------------- /smp join ----------------
    private void handleJoin(Player p, String token) {
        String worldName = null;
        // An exact tracked world name takes precedence over a player who has the same name.
        if (worlds.containsKey(token)) worldName = token;
        else {
            // Otherwise the token is treated as a host name. A host with several worlds must be
            // joined by world name.
            UUID host = resolveUuidByName(token);
            Set<String> hosted = host != null ? ownerIndex.get(host) : null;
            if (hosted != null && !hosted.isEmpty()) {
                if (hosted.size() == 1) worldName = hosted.iterator().next();
                else { p.sendMessage(color("&eThat host has multiple worlds: &f" + String.join(", ", hosted) + "&e. Use /smp join <world>.")); return; }
            }
        }
        if (worldName == null) { p.sendMessage(color("&cNo SMP world found for '&f" + token + "&c'.")); return; }

        // Loads the world on demand, so unloaded tracked worlds can be joined. Access is checked
        // only after the load.
        World w = ensureWorldLoaded(worldName);
        if (w == null) { p.sendMessage(color("&cWorld could not be loaded.")); return; }
        if (!canAccess(p.getUniqueId(), worldName)) { p.sendMessage(color("&cYou are not invited to &f" + worldName)); return; }

        // onTeleport checks this teleport again, and it passes because canAccess has already
        // allowed it.
        Location safe = findSafeSpawnNear(w, w.getSpawnLocation(), 8);
        p.teleport(safe);
        p.sendMessage(color("&aTeleported to &f" + worldName));
    }

    // ---------------- /smp leave ----------------
    private void handleLeave(Player p) {
        // Index 0 of getWorlds is the first world the server loaded, which is normally the default
        // overworld.
        World main = Bukkit.getWorlds().get(0);
        p.teleport(main.getSpawnLocation());
        p.sendMessage(color("&aReturned to &f" + main.getName()));
    }

    // ---------------- /smp info ----------------
    private void handleInfo(Player p, String worldArg) {
        // Any tracked world can be inspected by name. Without a name, the sender must own exactly
        // one world.
        String worldName = worldArg;
        if (worldName == null) {
            Set<String> owned = getOwnedWorlds(p.getUniqueId());
            if (owned.isEmpty()) { p.sendMessage(color("&cYou don't host any SMP world.")); return; }
            if (owned.size() > 1) { p.sendMessage(color("&eYou host multiple worlds: &f" + String.join(", ", owned) + "&e. Please specify one: /smp info <world>")); return; }
            worldName = owned.iterator().next();
        }
        SmpWorld smp = worlds.get(worldName);
        if (smp == null) { p.sendMessage(color("&cNot an SMP world: &f" + worldName)); return; }

        String ownerName = nameOf(smp.owner);
        // Each invitee UUID is turned into a name and the names are sorted. Players with no known
        // name show as the first 8 characters of their UUID.
        String invited = smp.invited.stream().map(this::nameOf).sorted().collect(Collectors.joining(", "));
        p.sendMessage(color("&7World: &f" + worldName));
        p.sendMessage(color("&7Owner: &f" + ownerName));
        p.sendMessage(color("&7Open: &f" + smp.open));
        p.sendMessage(color("&7Invited: &f" + (invited.isEmpty() ? "(none)" : invited)));
    }

    // ---------------- /smp delete ----------------
    private void handleDelete(Player p, String worldArg) {
        // An admin who names a world skips requireOwnedWorld. Everyone else goes through it, and
        // it enforces tracking and ownership.
        String worldName = (p.hasPermission("smp.admin") && worldArg != null) ? worldArg : requireOwnedWorld(p, worldArg);
        if (worldName == null) return;

        SmpWorld smp = worlds.get(worldName);
        if (smp == null) {
            p.sendMessage(color("&cNot an SMP world: &f" + worldName));
            return;
        }
        if (!p.hasPermission("smp.admin") && !smp.owner.equals(p.getUniqueId())) {
            p.sendMessage(color("&cYou are not the owner of &f" + worldName));
            return;
        }

        // Move players out & unload
        World w = Bukkit.getWorld(worldName);
        if (w != null) {
            World main = Bukkit.getWorlds().get(0);
            w.getPlayers().forEach(pl -> pl.teleport(main.getSpawnLocation()));
            // Players are moved out first because a world with players in it does not unload. The
            // world is saved on unload, and its files are deleted afterwards. A world that does not
            // unload is kept, tracked and on disk.
            if (!Bukkit.unloadWorld(w, true)) {
                p.sendMessage(color("&cCould not unload &f" + worldName + "&c; nothing was deleted."));
                return;
            }
        }

        // Remove from plugin
        worlds.remove(worldName);
        // Every owner's set is scanned for the name. removeIf then drops owners left with no
        // worlds, so getOwnedWorlds returns an empty set for them.
        ownerIndex.forEach((uuid, set) -> set.remove(worldName));
        ownerIndex.entrySet().removeIf(e -> e.getValue().isEmpty());
        // Tracking is removed and saved before any files are touched, so the data file stops
        // listing the world even if file deletion fails.
        saveData();

        tryDeleteLinkAndStorage(worldName);

        // The world is only removed from disk here, so the player is told to remove it from
        // Multiverse separately.
        p.sendMessage(color("&aDeleted world &f" + worldName + "&a. If it was in Multiverse, also run &f/mv remove " + worldName));
    }

    // ---------------- Events / Access ----------------
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onTeleport(PlayerTeleportEvent e) {
        // ignoreCancelled skips teleports already cancelled, and HIGH priority lets this veto
        // follow most other listeners. Destinations in untracked worlds pass straight through.
        if (e.getTo() == null || e.getTo().getWorld() == null) return;
        String worldName = e.getTo().getWorld().getName();
        if (!worlds.containsKey(worldName)) return;
        if (canAccess(e.getPlayer().getUniqueId(), worldName)) return;
        e.setCancelled(true);
        e.getPlayer().sendMessage(color("&cYou are not invited to &f" + worldName));
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPortal(PlayerPortalEvent e) {
        // Applies the same rule as onTeleport to portal travel into a tracked world.
        if (e.getTo() == null || e.getTo().getWorld() == null) return;
        String worldName = e.getTo().getWorld().getName();
        if (!worlds.containsKey(worldName)) return;
        if (canAccess(e.getPlayer().getUniqueId(), worldName)) return;
        e.setCancelled(true);
        e.getPlayer().sendMessage(color("&cYou are not invited to &f" + worldName));
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onRespawn(PlayerRespawnEvent e) {
        // Only respawns in tracked worlds are adjusted.
        World w = e.getRespawnLocation() != null ? e.getRespawnLocation().getWorld() : null;
        if (w == null) return;
        if (!worlds.containsKey(w.getName())) return;
        // Bed and respawn-anchor spawns are kept. Any error from these calls is ignored, and the
        // respawn is then moved to the spot found.
        try { if (e.isBedSpawn() || e.isAnchorSpawn()) return; } catch (Throwable ignored) {}
        Location safe = findSafeSpawnNear(w, w.getSpawnLocation(), 8);
        e.setRespawnLocation(safe);
    }

    // Send joining players to the main world if not invited
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        World w = p.getWorld();
        if (w == null) return;
        if (!worlds.containsKey(w.getName())) return;
        // Catches players who logged out inside a world they can no longer enter, for example
        // after being uninvited or after the world was closed.
        if (!canAccess(p.getUniqueId(), w.getName())) {
            World main = Bukkit.getWorlds().get(0);
            // The teleport is scheduled to run on the next server tick instead of inside the join
            // handler.
            Bukkit.getScheduler().runTask(this, () -> p.teleport(main.getSpawnLocation()));
        }
    }

    // Send players to the main world on world change if not invited
    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent e) {
        Player p = e.getPlayer();
        World w = p.getWorld();
        if (w == null) return;
        if (!worlds.containsKey(w.getName())) return;
        // Checks again after any world change, including arrivals not blocked by onTeleport or
        // onPortal. A player without access is sent to the first world's spawn on the next tick.
        if (!canAccess(p.getUniqueId(), w.getName())) {
            World main = Bukkit.getWorlds().get(0);
            Bukkit.getScheduler().runTask(this, () -> p.teleport(main.getSpawnLocation()));
            p.sendMessage(color("&cYou are not invited to &f" + w.getName()));
        }
    }

    // Apply border for SMP worlds when they load
    @EventHandler
    public void onWorldLoad(WorldLoadEvent e) {
        World w = e.getWorld();
        // Also fires for worlds loaded by handleCreate and ensureWorldLoaded, which apply the
        // border themselves as well. Applying it twice gives the same result.
        if (worlds.containsKey(w.getName())) applyBorderIfEnabled(w);
    }

    // ---------------- Utilities ----------------
    private void applyBorderIfEnabled(World w) {
        if (!borderEnabled) return;
        WorldBorder wb = w.getWorldBorder();
        // Centered on the current spawn, so this must be called again after any spawn change.
        Location c = w.getSpawnLocation();
        wb.setCenter(c.getX(), c.getZ());
        wb.setSize(borderDiameter);
        // The warning distance is capped at half the diameter minus one, with a minimum of 1.
        // Example: diameter 1000 and warning 10 gives min(10, 499) = 10. Diameter 16 and warning
        // 10 gives min(10, 7) = 7.
        wb.setWarningDistance(Math.min(borderWarning, (int)Math.max(1, (borderDiameter/2) - 1)));
    }

    /**
     * Scans squares of growing size around center for a column whose top block passes isSafeFloor
     * and has two air blocks above it. It returns the first match, centered on the block. Each
     * larger square rescans the inner blocks too. If nothing fits, it falls back to the block
     * above the highest block at the center, without checking floor or headroom.
     */
    private Location findSafeSpawnNear(World w, Location center, int radius) {
        int cx = center.getBlockX(), cz = center.getBlockZ();
        // Math.max(1, radius) means a radius of 0 still scans the 3x3 square. A radius of 8 scans
        // up to a 17x17 square.
        for (int r = 0; r <= Math.max(1, radius); r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    int x = cx + dx, z = cz + dz;
                    // getHighestBlockYAt returns the top non-air block, so y is the block above
                    // it: the floor is below y, and the feet and head must be air.
                    int y = w.getHighestBlockYAt(x, z) + 1;
                    // Skips columns whose top lies below the world's minimum height, such as empty
                    // void columns.
                    if (y <= w.getMinHeight()) continue;
                    Block below = w.getBlockAt(x, y - 1, z);
                    Block feet  = w.getBlockAt(x, y, z);
                    Block head  = w.getBlockAt(x, y + 1, z);
                    if (isSafeFloor(below.getType()) && feet.getType().isAir() && head.getType().isAir()) {
                        return new Location(w, x + 0.5, y, z + 0.5);
                    }
                }
            }
        }
        int y = w.getHighestBlockYAt(cx, cz);
        return new Location(w, cx + 0.5, y + 1, cz + 0.5);
    }

    /**
     * Rejects any non-solid material first, then the listed blocks that damage a player standing
     * on them.
     */
    private boolean isSafeFloor(Material m) {
        if (!m.isSolid()) return false;
        return m != Material.LAVA && m != Material.FIRE && m != Material.MAGMA_BLOCK && m != Material.CACTUS;
    }

    /**
     * Decides which world a command acts on, and messages the reason when it returns null. With a
     * name, the world must be tracked and owned by the player unless they are an admin. Without a
     * name, the player must own exactly one world, which is then returned.
     */
    private String requireOwnedWorld(Player p, String worldArg) {
        if (worldArg != null) {
            SmpWorld smp = worlds.get(worldArg);
            if (smp == null) { p.sendMessage(color("&cNot an SMP world: &f" + worldArg)); return null; }
            if (!smp.owner.equals(p.getUniqueId()) && !p.hasPermission("smp.admin")) { p.sendMessage(color("&cYou are not the owner of &f" + worldArg)); return null; }
            return worldArg;
        }
        Set<String> owned = getOwnedWorlds(p.getUniqueId());
        if (owned.isEmpty()) { p.sendMessage(color("&cYou don't host any SMP world.")); return null; }
        if (owned.size() > 1) { p.sendMessage(color("&eYou host multiple worlds: &f" + String.join(", ", owned) + "&e. Please specify the world.")); return null; }
        return owned.iterator().next();
    }

    /**
     * Returns the live set from ownerIndex, or an immutable empty set. Callers in this class only
     * read it.
     */
    private Set<String> getOwnedWorlds(UUID owner) {
        return ownerIndex.getOrDefault(owner, Collections.emptySet());
    }

    private void noPerm(CommandSender sender) { sender.sendMessage(color("&cYou don't have permission.")); }

    /**
     * Checks in this order: untracked worlds are open to everyone, then admins pass, then the
     * owner, then any player while the world is open, and finally the invite list.
     */
    private boolean canAccess(UUID player, String worldName) {
        if (!worlds.containsKey(worldName)) return true;
        if (hasAdmin(player)) return true;
        SmpWorld smp = worlds.get(worldName);
        if (smp.owner.equals(player)) return true;
        if (smp.open) return true;
        return smp.invited.contains(player);
    }

    /**
     * Permissions can only be checked on an online player, so an offline UUID never counts as
     * admin here.
     */
    private boolean hasAdmin(UUID player) {
        Player p = Bukkit.getPlayer(player);
        return p != null && p.hasPermission("smp.admin");
    }

    /**
     * Returns the world if it is loaded. Otherwise it loads it from a folder in the container or
     * the storage root, or returns null when neither folder exists.
     */
    private World ensureWorldLoaded(String worldName) {
        World w = Bukkit.getWorld(worldName);
        if (w != null) { applyBorderIfEnabled(w); return w; }

        Path link = getContainerPath().resolve(worldName);
        Path target = getWorldsRootPath().resolve(worldName);

        // Recreates a missing link to existing storage before loading, so the server reads the
        // world through the link.
        if (useSymlinks && Files.exists(target) && !Files.exists(link)) {
            tryCreateLinkFor(worldName);
        }
        // With no folder at all, returning null keeps createWorld from generating a fresh world
        // under this name.
        if (!Files.exists(link) && !Files.exists(target)) return null;
        w = Bukkit.createWorld(new WorldCreator(worldName));
        if (w != null) applyBorderIfEnabled(w);
        return w;
    }

    /**
     * Tries an exact online name first, then the server's name cache, then the general name
     * lookup.
     */
    private UUID resolveUuidByName(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        @SuppressWarnings("deprecation")
        OfflinePlayer off = Bukkit.getOfflinePlayerIfCached(name);
        if (off != null) return off.getUniqueId();
        @SuppressWarnings("deprecation")
        OfflinePlayer any = Bukkit.getOfflinePlayer(name);
        return any != null ? any.getUniqueId() : null;
    }

    /**
     * Example: for player Steve it tries smp_steve, then smp_steve2, smp_steve3 and so on. It
     * stops at the first name not used by a loaded world, a tracked world, or a folder in the
     * container or the storage root.
     */
    private String defaultWorldNameFor(Player p) {
        String base = "smp_" + p.getName().toLowerCase(Locale.ROOT);
        String candidate = base;
        int i = 1;
        // First numbered candidate is base + "2"
        while (Bukkit.getWorld(candidate) != null
                || worlds.containsKey(candidate)
                || Files.exists(getContainerPath().resolve(candidate))
                || Files.exists(getWorldsRootPath().resolve(candidate))) {
            candidate = base + (++i);
        }
        return candidate;
    }

    private String sanitizeWorldName(String raw) {
        // Each run of characters outside a-z, 0-9, underscore and hyphen becomes one underscore.
        // The result is then cut to 32 characters.
        String s = raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]+", "_");
        if (s.length() > 32) s = s.substring(0, 32);
        // Only reached when the input was empty, because any run of other characters leaves an
        // underscore.
        if (s.isEmpty()) s = "smp_world";
        return s;
    }

    private boolean isPluginEnabled(String name) { return getServer().getPluginManager().isPluginEnabled(name); }

    /**
     * Uses the online name first, then the offline profile name, else the first 8 characters of
     * the UUID's text form.
     */
    private String nameOf(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
        return off.getName() != null ? off.getName() : uuid.toString().substring(0, 8);
    }

    // ---- Deletion helpers ----
    private void tryDeleteLinkAndStorage(String worldName) {
        // The link is removed before the storage folder is deleted. The last step then only finds
        // something when the link path is a real directory.
        Path link = getContainerPath().resolve(worldName);
        Path target = getWorldsRootPath().resolve(worldName);

        // Remove link (symlink or junction)
        tryDeleteLink(link);

        // Try deleting target storage if it exists
        tryDeleteDirectory(target);

        // If the link path is a real directory (link creation failed), remove it too
        tryDeleteDirectory(link);
    }

    private void tryDeleteLink(Path link) {
        try {
            if (Files.exists(link)) {
                // On POSIX, deletes symlink itself (does NOT follow)
                Files.delete(link);
            }
        } catch (Exception ex) {
            // On Windows, if Files.delete fails, rmdir without /s is used, which removes a
            // junction entry and leaves its target alone.
            if (isWindows()) {
                try {
                    new ProcessBuilder("cmd", "/c", "rmdir", link.toAbsolutePath().toString())
                            .start().waitFor();
                } catch (Exception ignored) {}
            }
        }
    }

    private void tryDeleteDirectory(Path dir) {
        File f = dir.toFile();
        if (f.exists()) deleteFolder(f);
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete only removes
     * empty directories. Failed deletes are not reported.
     */
    private void deleteFolder(File f) {
        File[] files = f.listFiles();
        if (files != null) for (File c : files) deleteFolder(c);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    // ---- Symlink / Junction helpers ----
    private boolean tryCreateLinkFor(String worldName) {
        // Creates the storage folder, then a symbolic link to it from the world's name in the
        // container. Returns true if the link path already exists, even when it is a plain folder.
        Path link = getContainerPath().resolve(worldName);
        Path target = getWorldsRootPath().resolve(worldName);
        try {
            Files.createDirectories(target);
            if (Files.exists(link)) return true;
            Files.createSymbolicLink(link, target);
            return true;
        } catch (UnsupportedOperationException | IOException | SecurityException ex) {
            // On Windows, falls back to a directory junction made with mklink /J. Success requires
            // exit code 0 and the link path to exist afterwards.
            if (isWindows()) {
                try {
                    Process p = new ProcessBuilder("cmd", "/c", "mklink", "/J",
                            link.toAbsolutePath().toString(),
                            target.toAbsolutePath().toString())
                            .redirectErrorStream(true)
                            .start();
                    return p.waitFor() == 0 && Files.exists(link);
                } catch (Exception e) { return false; }
            }
            return false;
        }
    }

    /**
     * Used at startup for tracked worlds. It logs a warning instead of failing when a link cannot
     * be made.
     */
    private void tryCreateLinkIfTargetExists(String worldName) {
        Path link = getContainerPath().resolve(worldName);
        Path target = getWorldsRootPath().resolve(worldName);
        try {
            if (Files.exists(target) && !Files.exists(link)) {
                if (!tryCreateLinkFor(worldName)) getLogger().warning("Could not create link for existing world '" + worldName + "'.");
            }
        } catch (Exception e) {
            getLogger().warning("Link check failed for '" + worldName + "': " + e.getMessage());
        }
    }

    /**
     * Bukkit's world container is the folder that holds world folders, normally the server root.
     */
    private Path getContainerPath() { return Bukkit.getWorldContainer().toPath(); }
    private Path getWorldsRootPath() { return getContainerPath().resolve(worldsRootName); }
    private boolean isWindows() {
        String os = System.getProperty("os.name");
        return os != null && os.toLowerCase(Locale.ROOT).contains("win");
    }

    // ---------------- Persistence ----------------
    private void loadData() {
        // Both maps are cleared first, so loading twice does not keep entries that are no longer
        // in the file.
        worlds.clear();
        ownerIndex.clear();

        if (!dataFile.exists()) return;
        if (!dataCfg.isConfigurationSection("worlds")) return;

        for (String w : Objects.requireNonNull(dataCfg.getConfigurationSection("worlds")).getKeys(false)) {
            String ownerStr = dataCfg.getString("worlds." + w + ".owner");
            boolean open = dataCfg.getBoolean("worlds." + w + ".open", false);
            List<String> inv = dataCfg.getStringList("worlds." + w + ".invited");

            // Entries without an owner are skipped. The next saveData rewrites only tracked
            // worlds, so these entries drop out of the file.
            if (ownerStr == null) continue;
            UUID owner = UUID.fromString(ownerStr);
            Set<UUID> invited = inv.stream().map(UUID::fromString).collect(Collectors.toSet());

            SmpWorld smp = new SmpWorld(w, owner, open, invited);
            worlds.put(w, smp);
            ownerIndex.computeIfAbsent(owner, k -> new HashSet<>()).add(w);
        }
    }

    private void saveData() {
        try {
            // Setting the section to null removes it, so worlds deleted from the map also
            // disappear from the file.
            dataCfg.set("worlds", null);
            for (var e : worlds.entrySet()) {
                String base = "worlds." + e.getKey();
                SmpWorld smp = e.getValue();
                dataCfg.set(base + ".owner", smp.owner.toString());
                dataCfg.set(base + ".open", smp.open);
                dataCfg.set(base + ".invited", smp.invited.stream().map(UUID::toString).toList());
            }
            dataCfg.save(dataFile);
        } catch (IOException ex) {
            getLogger().severe("Failed to save smp-data.yml: " + ex.getMessage());
        }
    }

    // ---------------- Models & Colors ----------------
    private static class SmpWorld {
        /**
         * State for one tracked world. The owner is fixed, open is toggled by handleOpenClose, and
         * handleInvite changes the invited set in place.
         */
        final String worldName;
        final UUID owner;
        boolean open;
        final Set<UUID> invited;
        SmpWorld(String worldName, UUID owner, boolean open, Set<UUID> invited) {
            this.worldName = worldName;
            this.owner = owner;
            this.open = open;
            this.invited = invited;
        }
    }

    /**
     * Turns & codes into Minecraft color codes. It is applied to whole messages, so & codes inside
     * player-supplied text such as world names are translated too.
     */
    private String color(String s) { return ChatColor.translateAlternateColorCodes('&', s); }
}
