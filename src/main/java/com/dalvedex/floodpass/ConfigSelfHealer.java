/*
 * Brings the plugin's config.yml back in line with the bundled default. heal backs up and resets a
 * file that will not parse. Otherwise it compares the file with the default through
 * structureMatches; on any mismatch it backs the file up, gathers type-compatible old values with
 * collectMigrations and writes a new file. The new file comes from handing the bundled text and
 * those values to ConfigTextMerger or, when that text cannot be read, from rebuilding the tree key
 * by key. A rewrite happens only after a backup has succeeded.
 */
package com.dalvedex.floodpass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps config.yml in step with the structure of the bundled default config.yml.
 *
 * If the on-disk file differs from the default in any way that can mangle a value
 * (a key missing, renamed, or carrying an incompatible value type), the whole file is
 * rewritten from the default. Every leaf that can be recognized is first migrated
 * from the damaged file, so an admin only has to re-apply values that are genuinely
 * unrecognizable. A backup of the previous file is always kept.
 */
final class ConfigSelfHealer {
    /**
     * INTACT is also returned when nothing could be done, such as a failed backup, so callers
     * cannot tell it apart from a file that needed no change.
     */
    enum Outcome { INTACT, MIGRATED, RESET }

    private ConfigSelfHealer() {
    }

    static Outcome heal(JavaPlugin plugin) throws IOException {
        File file = new File(plugin.getDataFolder(), "config.yml");
        // A missing file is not healed or created here.
        if (!file.exists()) {
            return Outcome.INTACT;
        }

        YamlConfiguration disk = new YamlConfiguration();
        try {
            disk.load(file);
        } catch (IOException | InvalidConfigurationException unreadable) {
            // The broken file is copied before saveResource overwrites it; if the copy fails, the
            // file stays as it is rather than being lost.
            File broken = backup(plugin, file, "broken");
            if (broken == null) {
                plugin.getLogger().warning("config.yml is unreadable and could not be backed up; the file is left untouched.");
                return Outcome.INTACT;
            }
            plugin.saveResource("config.yml", true);
            plugin.getLogger().warning("config.yml was unreadable and has been reset to defaults. The broken original was saved as " + broken.getName());
            return Outcome.RESET;
        }

        YamlConfiguration def = loadBundled(plugin);
        // An empty top level means the resource parsed to nothing, and healing against it would
        // wipe every setting.
        if (def == null || def.getKeys(false).isEmpty()) {
            plugin.getLogger().warning("Bundled default config.yml not found or empty; self-healing skipped.");
            return Outcome.INTACT;
        }

        if (structureMatches(def, disk)) {
            return Outcome.INTACT;
        }

        File backup = backup(plugin, file, "backup");
        if (backup == null) {
            plugin.getLogger().warning("config.yml differs from the expected layout but could not be backed up; the file is left untouched.");
            return Outcome.INTACT;
        }

        Map<String, Object> migrations = collectMigrations(def, disk);
        String defaultText = readBundledText(plugin);
        if (defaultText == null || defaultText.isEmpty()) {
            // Fallback when the raw default text is unavailable: the tree is rebuilt with set, so
            // the written file has none of the default's comments, and unlike collectMigrations it
            // also keeps compatible lists.
            YamlConfiguration healed = new YamlConfiguration();
            for (String path : def.getKeys(true)) {
                if (def.isConfigurationSection(path)) {
                    continue;
                }
                Object defaultValue = def.get(path);
                if (defaultValue == null) {
                    continue;
                }
                Object previousValue = disk.isSet(path) ? disk.get(path) : null;
                // config-version always comes from the default, so the healed file passes the
                // version check in structureMatches next time.
                boolean usePrevious = previousValue != null
                        && !"config-version".equals(path)
                        && compatible(defaultValue, previousValue);
                healed.set(path, usePrevious ? previousValue : defaultValue);
            }
            healed.save(file);
        } else {
            // Splice the recognized values into the bundled default text. The previous
            // config.yml is kept as a backup.
            String merged = ConfigTextMerger.merge(defaultText, migrations);
            // The merged text replaces config.yml directly; the backup taken above is the only
            // copy of the old file.
            Files.write(file.toPath(), merged.getBytes(StandardCharsets.UTF_8));
        }
        plugin.getLogger().info("config.yml layout updated: previous values were migrated into the new default structure (backup: " + backup.getName() + ").");
        return Outcome.MIGRATED;
    }

    /**
     * Collects, for every scalar leaf of the default tree, the value found in the
     * on-disk file whenever the leaf is set there and type-compatible with the
     * default.
     */
    private static Map<String, Object> collectMigrations(YamlConfiguration def, YamlConfiguration disk) {
        Map<String, Object> values = new HashMap<>();
        for (String path : def.getKeys(true)) {
            if (def.isConfigurationSection(path)) {
                continue;
            }
            Object defaultValue = def.get(path);
            // Only default leaves are walked, so keys found only on disk are never collected.
            if (defaultValue == null || "config-version".equals(path) || !disk.isSet(path)) {
                continue;
            }
            Object previous = disk.get(path);
            // Only scalars are collected; a list value, even a compatible one, is not passed to
            // the merger.
            if (previous == null || !isScalar(previous) || !compatible(defaultValue, previous)) {
                continue;
            }
            values.put(path, previous);
        }
        return values;
    }

    private static boolean isScalar(Object value) {
        return value instanceof Boolean || value instanceof Number || value instanceof String;
    }

    private static String readBundledText(JavaPlugin plugin) {
        InputStream stream = plugin.getResource("config.yml");
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            // The raw bytes are kept rather than parsed, so the default's comments and layout
            // reach the merger.
            while ((read = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            return null;
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) { }
        }
    }

    private static boolean structureMatches(YamlConfiguration def, YamlConfiguration disk) {
        // The differing fallbacks (-1 and -2) make a file where neither side has config-version
        // count as a mismatch; a version change in the default also forces a rewrite.
        if (def.getInt("config-version", -1) != disk.getInt("config-version", -2)) {
            return false;
        }
        for (String path : def.getKeys(true)) {
            if (def.isConfigurationSection(path)) {
                continue;
            }
            Object defaultValue = def.get(path);
            if (defaultValue == null) {
                continue;
            }
            // Any default leaf missing on disk or holding an incompatible type forces a rewrite;
            // extra keys present only on disk are never checked.
            if (!disk.isSet(path) || !compatible(defaultValue, disk.get(path))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares kinds rather than exact classes for the common YAML types: a default of 20 and a
     * disk value of 2.5 are both Numbers and count as compatible. Other types need the same class.
     */
    private static boolean compatible(Object defaultValue, Object value) {
        if (defaultValue == null || value == null) {
            return false;
        }
        if (defaultValue instanceof Boolean) {
            return value instanceof Boolean;
        }
        if (defaultValue instanceof Number) {
            return value instanceof Number;
        }
        if (defaultValue instanceof String) {
            return value instanceof String;
        }
        if (defaultValue instanceof List<?>) {
            return value instanceof List<?>;
        }
        return value.getClass().equals(defaultValue.getClass());
    }

    private static File backup(JavaPlugin plugin, File file, String kind) {
        // Backups are named config.yml.<kind>-yyyyMMdd-HHmmss in the data folder. Files.copy does
        // not overwrite, so a second backup of the same kind within one second fails and returns
        // null.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File backup = new File(plugin.getDataFolder(), "config.yml." + kind + "-" + stamp);
        try {
            Files.copy(file.toPath(), backup.toPath());
            return backup;
        } catch (IOException error) {
            plugin.getLogger().warning("Could not back up config.yml: " + error);
            return null;
        }
    }

    private static YamlConfiguration loadBundled(JavaPlugin plugin) {
        // Parsed from the jar resource as UTF-8; a missing resource returns null, which heal
        // treats as having no default to heal against.
        InputStream stream = plugin.getResource("config.yml");
        if (stream == null) {
            return null;
        }
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        try {
            return YamlConfiguration.loadConfiguration(reader);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) { }
        }
    }
}
