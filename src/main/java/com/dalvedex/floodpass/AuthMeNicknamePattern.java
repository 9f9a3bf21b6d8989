package com.dalvedex.floodpass;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads (and caches) AuthMe's {@code allowedNicknameCharacters} regex from
 * {@code plugins/AuthMe/config.yml}.
 *
 * <p>Cache is keyed by file mtime, so edits of the AuthMe config are picked up without a plugin
 * reload. If AuthMe is not installed, or the key is empty/unreadable, {@link #pattern()} returns
 * {@code null} - the NO-OP state: no caller gets its result events touched.
 */
final class AuthMeNicknamePattern {

    private final JavaPlugin plugin;
    private final File authMeConfig;

    private volatile String pattern; // null = not derivable
    /**
     * Long.MIN_VALUE is never a real file time, so the first call always parses the file.
     */
    private volatile long stamp = Long.MIN_VALUE; // mtime the cached pattern was read at

    /**
     * The config file is resolved once, here. If AuthMe is not loaded at this point, pattern()
     * returns null for the life of this object.
     */
    AuthMeNicknamePattern(final JavaPlugin plugin) {
        this.plugin = plugin;
        final Plugin authMe = Bukkit.getPluginManager().getPlugin("AuthMe");
        this.authMeConfig = authMe == null ? null : new File(authMe.getDataFolder(), "config.yml");
    }

    /**
     * Nickname validation regex from AuthMe's config, or {@code null} when AuthMe is absent, its
     * config is unreadable, or {@code allowedNicknameCharacters} is empty.
     */
    String pattern() {
        final File file = this.authMeConfig;
        if (file == null) {
            return null;
        }
        // A missing file reports 0. Any change of mtime away from the cached stamp forces a
        // re-parse.
        final long mtime = file.lastModified();
        if (this.pattern != null && mtime == this.stamp) {
            return this.pattern;
        }
        try {
            final String value =
                    YamlConfiguration.loadConfiguration(file).getString("settings.restrictions.allowedNicknameCharacters", null);
            // The stamp is not advanced here, so every call re-parses the file until a non-empty
            // value appears.
            if (value == null || value.isEmpty()) {
                // Keep the previously derived pattern (or the NO-OP state)
                return this.pattern;
            }
            this.pattern = value;
            this.stamp = mtime;
        } catch (final Exception e) {
            // Keep the previously derived pattern, if any
            this.plugin.getLogger().warning("Could not read AuthMe's config.yml: " + e);
        }
        return this.pattern;
    }
}
