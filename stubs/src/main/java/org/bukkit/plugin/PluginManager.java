/*
 * Stand-in for the Bukkit API's PluginManager: knows the server's plugins, enables and disables
 * them, and delivers events to their EventHandler methods from LOWEST to MONITOR, in registration
 * order within one priority. A handler that throws is logged and the others still run; a disabled
 * plugin's handlers get no more events.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Logger logger;

    public PluginManager(Logger logger) {
        this.logger = logger;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public List<JavaPlugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getDescription().getName(), plugin);
        logger.info("Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable error) {
            logger.severe("Error while enabling " + plugin.getDescription().getName() + ": " + error);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getDescription().getName());
        // Only the plugin's event handlers are dropped here, where Bukkit's disablePlugin also
        // cancels the plugin's scheduled tasks.
        registrations.removeIf(registration -> registration.plugin == plugin);
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable error) {
            logger.severe("Error while disabling " + plugin.getDescription().getName() + ": " + error);
        }
    }

    /**
     * Unlike Bukkit, which refuses to register for a plugin that is not enabled and also finds
     * non-public handler methods, this stub takes only public methods, for a plugin in any state.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterTypes().length == 1) {
                registrations.add(new Registration(plugin, listener, method, handler.priority()));
            }
        }
    }

    /** Delivers the event to every matching handler and hands the event back. */
    public <T> T callEvent(T event) {
        // Bukkit's callEvent takes only an Event and returns nothing; this one takes any object
        // and hands it back.
        for (EventPriority priority : EventPriority.values()) {
            for (Registration registration : new ArrayList<>(registrations)) {
                if (registration.priority != priority || !registration.plugin.isEnabled()
                        || !registration.method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                try {
                    registration.method.invoke(registration.listener, event);
                } catch (InvocationTargetException error) {
                    logger.severe("Could not pass event " + event.getClass().getSimpleName() + " to "
                            + registration.plugin.getDescription().getName() + ": " + error.getCause());
                } catch (IllegalAccessException error) {
                    logger.severe("Could not call " + registration.method + ": " + error);
                }
            }
        }
        return event;
    }

    private static final class Registration {
        private final Plugin plugin;
        private final Listener listener;
        private final Method method;
        private final EventPriority priority;

        private Registration(Plugin plugin, Listener listener, Method method, EventPriority priority) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.priority = priority;
        }
    }
}
