/*
 * Reports whether AuthMe's pre-join dialog is switched on, caching the parsed boolean and
 * reloading AuthMe's config.yml only when its modification time differs from the one recorded at
 * the last successful read.
 */
package com.dalvedex.floodpass;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads AuthMe's pre-join dialog switch from AuthMe's config.yml, re-reading it
 * only when the file's modification time changes.
 */
final class AuthMePreJoinSettings {
    private static final String PATH = "settings.registration.dialog.preJoin.enable";

    private final JavaPlugin plugin;
    private final File authMeConfig;
    private volatile boolean enabled;
    /**
     * known tells a cached false apart from never having read the file, since enabled alone starts
     * false.
     */
    private volatile boolean known;
    private volatile long stamp = Long.MIN_VALUE;

    AuthMePreJoinSettings(JavaPlugin plugin) {
        this.plugin = plugin;
        Plugin authMe = Bukkit.getPluginManager().getPlugin("AuthMe");
        this.authMeConfig = authMe == null ? null : new File(authMe.getDataFolder(), "config.yml");
    }

    boolean isPreJoinDialogEnabled() {
        File file = authMeConfig;
        if (file == null) {
            return false;
        }
        long mtime = file.lastModified();
        if (known && mtime == stamp) {
            return enabled;
        }
        try {
            enabled = YamlConfiguration.loadConfiguration(file).getBoolean(PATH, false);
            stamp = mtime;
            known = true;
        } catch (Exception error) {
            plugin.getLogger().warning("Could not read AuthMe's pre-join dialog setting: " + error);
        }
        return enabled;
    }
}
