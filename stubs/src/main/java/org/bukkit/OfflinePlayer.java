// Stand-in for the server API: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {
    private final UUID id;
    private final String name;

    protected OfflinePlayer(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
}
