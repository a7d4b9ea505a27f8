// Stand-in for the server API: block types of the flat terrain and the ones the plug-in avoids.
package org.bukkit;

public enum Material {
    AIR(false), BEDROCK(true), DIRT(true), GRASS_BLOCK(true), LAVA(false), FIRE(false), MAGMA_BLOCK(true), CACTUS(true);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    public boolean isSolid() { return solid; }
    public boolean isAir() { return this == AIR; }
}
