/*
 * Stand-in for the Bukkit API's Plugin: a loaded plugin as other plugins and the server see it.
 */
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    PluginDescriptionFile getDescription();

    File getDataFolder();

    boolean isEnabled();
}
