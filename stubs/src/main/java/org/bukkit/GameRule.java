// Stand-in for the server API: a named world rule with its value type.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius");

    private final String name;

    private GameRule(String name) { this.name = name; }

    public String getName() { return name; }
}
