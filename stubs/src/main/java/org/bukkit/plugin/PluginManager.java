// Stand-in for the server API: the loaded plug-ins and their event handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps listener methods sorted by priority and dispatches events to them. Unlike Bukkit,
 * callEvent returns the event, a failing handler throws instead of being logged, ignoreCancelled
 * covers only teleport events, and the plugin argument is ignored.
 */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<String> enabled = new HashSet<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing((Handler h) -> h.info().priority()));
    }

    public boolean isPluginEnabled(String name) { return enabled.contains(name); }

    public void setEnabled(String name, boolean on) {
        if (on) enabled.add(name);
        else enabled.remove(name);
    }

    // Hands the event to each handler of exactly its class, in priority order.
    public <T> T callEvent(T event) {
        for (Handler h : handlers) {
            if (h.method().getParameterTypes()[0] != event.getClass()) continue;
            if (h.info().ignoreCancelled() && event instanceof PlayerTeleportEvent t && t.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException("Event handler failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
