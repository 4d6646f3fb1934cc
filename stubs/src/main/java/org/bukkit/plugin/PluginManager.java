// Stand-in for Paper's org.bukkit.plugin.PluginManager: which plugins are enabled, and the event bus
// that hands each event to the @EventHandler methods registered for its class.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Marks a plugin that the server holds beside the loaded one, such as PlaceholderAPI. */
    public void markEnabled(String name) {
        enabled.add(name);
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }

    public void enablePlugin(Plugin plugin) {
        plugin.setEnabled(true);
        if (plugin.isEnabled()) {
            enabled.add(plugin.getName());
        }
    }

    public void disablePlugin(Plugin plugin) {
        // Leaves the plugin's scheduled tasks running, where Bukkit also cancels them.
        enabled.remove(plugin.getName());
        handlers.removeIf(handler -> handler.plugin == plugin);
        plugin.setEnabled(false);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, where Bukkit also registers non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0] == event.getClass()) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException e) {
                    // Unlike Bukkit, which logs a failing handler and goes on, this throws and
                    // skips later handlers.
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }
}
