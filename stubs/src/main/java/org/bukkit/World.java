// Stand-in for the server API: a loaded world, a folder in the world container with flat terrain
// (bedrock, dirt, a grass top, air above) and its spawn kept in spawn.txt.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class World {
    /**
     * Only NORMAL here; the real enum also has NETHER and THE_END.
     */
    public enum Environment { NORMAL }

    private static final int MIN_HEIGHT = -64, TOP = -61;

    private final String name;
    private final File spawnFile;
    private final WorldBorder border = new WorldBorder();
    private final Map<String, Object> rules = new TreeMap<>();
    private int spawnX, spawnY = TOP + 1, spawnZ;

    // Loads the world from its folder, or makes the folder and a new spawn when it holds none.
    World(File folder) {
        name = folder.getName();
        spawnFile = new File(folder, "spawn.txt");
        try {
            if (spawnFile.isFile()) {
                String[] xyz = Files.readString(spawnFile.toPath()).trim().split(" ");
                setSpawnLocation(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            } else {
                folder.mkdirs();
                save();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only the spawn is written; the border and game rules are not kept, so a reloaded world
     * starts with defaults, whereas a real world keeps them in its level data.
     */
    void save() throws IOException { Files.writeString(spawnFile.toPath(), spawnX + " " + spawnY + " " + spawnZ); }

    public String getName() { return name; }
    public Location getSpawnLocation() { return new Location(this, spawnX, spawnY, spawnZ); }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawnX = x;
        spawnY = y;
        spawnZ = z;
        return true;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule.getName(), value);
        return true;
    }

    public WorldBorder getWorldBorder() { return border; }
    public int getHighestBlockYAt(int x, int z) { return TOP; }
    public int getMinHeight() { return MIN_HEIGHT; }

    public Block getBlockAt(int x, int y, int z) {
        if (y < MIN_HEIGHT || y > TOP) return new Block(Material.AIR);
        return new Block(y == MIN_HEIGHT ? Material.BEDROCK : y == TOP ? Material.GRASS_BLOCK : Material.DIRT);
    }

    public List<Player> getPlayers() {
        return Bukkit.getServer().getOnlinePlayers().stream().filter(p -> p.getWorld() == this).toList();
    }

    @Override
    public String toString() { return name + " spawn=" + getSpawnLocation() + " border: " + border + " rules=" + rules; }
}
