// Stand-in for the server API: a world's border.
package org.bukkit;

public class WorldBorder {
    private double centerX, centerZ, size = 60000000;
    private int warningDistance = 5;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /**
     * Takes any size here, without the real border's range check.
     */
    public void setSize(double size) { this.size = size; }
    public void setWarningDistance(int distance) { warningDistance = distance; }

    @Override
    public String toString() { return "center=" + centerX + "," + centerZ + " size=" + size + " warning=" + warningDistance; }
}
