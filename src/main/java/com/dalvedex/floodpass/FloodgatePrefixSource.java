package com.dalvedex.floodpass;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Supplies Floodgate's configured {@code username-prefix} for the premium conflict guard -
 * read from {@code floodgate/config.yml} key {@code username-prefix}, default {@code "."}.
 *
 * <p>Cache is keyed by file mtime (YAML parse only on change); a missing/unreadable config
 * falls back to the default {@code "."}.
 */
final class FloodgatePrefixSource {

    private static final String DEFAULT_PREFIX = ".";

    private final JavaPlugin plugin;
    private final File floodgateConfig;

    private volatile String prefix;
    private volatile long stamp = Long.MIN_VALUE; // mtime the cached prefix was read at

    FloodgatePrefixSource(final JavaPlugin plugin) {
        this.plugin = plugin;
        final Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
        // Resolved once. Without Floodgate loaded now, prefix() always returns the default.
        this.floodgateConfig = floodgate == null ? null : new File(floodgate.getDataFolder(), "config.yml");
    }

    /** The active Floodgate username prefix (never {@code null}). */
    String prefix() {
        final File file = this.floodgateConfig;
        if (file == null) {
            return DEFAULT_PREFIX;
        }
        final long mtime = file.lastModified();
        if (this.prefix != null && mtime == this.stamp) {
            return this.prefix;
        }
        try {
            final String value =
                    YamlConfiguration.loadConfiguration(file).getString("username-prefix", DEFAULT_PREFIX);
            if (value != null) {
                this.prefix = value;
                this.stamp = mtime;
            }
        } catch (final Exception e) {
            this.plugin.getLogger().warning("Could not read Floodgate's config.yml: " + e);
        }
        // Until a read succeeds nothing is cached, so each call retries the file and returns "."
        // meanwhile.
        return this.prefix == null ? DEFAULT_PREFIX : this.prefix;
    }
}
