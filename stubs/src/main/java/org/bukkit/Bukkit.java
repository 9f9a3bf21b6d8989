/*
 * Stand-in for the Bukkit API's Bukkit class: the static door to the one running server.
 */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /** Called by the server that starts; a later server replaces an earlier one. */
    public static void setServer(Server running) {
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }
}
