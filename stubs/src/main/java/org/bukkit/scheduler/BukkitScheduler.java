// Stand-in for the server API: tasks run on the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Runnable> queue = new ArrayList<>();

    public void runTask(JavaPlugin plugin, Runnable task) { queue.add(task); }

    // One tick: runs the tasks that were scheduled before it.
    public void tick() {
        List<Runnable> due = new ArrayList<>(queue);
        queue.clear();
        due.forEach(Runnable::run);
    }
}
