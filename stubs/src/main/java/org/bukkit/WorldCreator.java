// Stand-in for the server API: what to create or load as a world.
package org.bukkit;

public class WorldCreator {
    private final String name;

    public WorldCreator(String name) { this.name = name; }

    // Every world of the stand-in is a NORMAL one.
    public WorldCreator environment(World.Environment environment) { return this; }

    public String name() { return name; }
}
