/*
 * Picks the active language and extracts its bundled file when missing. It then fills a fresh map
 * for every KNOWN_KEYS entry, taking values from the disk file, then the same language's bundled
 * copy, then bundled English, and swaps the map in together with the loaded language name. raw,
 * send and sendConsole only read that map, substituting placeholder pairs and translating & colour
 * codes. extractBundledLanguages is meant to run before load, so existing files have already been
 * refreshed from their templates.
 */
package com.dalvedex.floodpass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Translation loader. Messages are read from a per-language file under
 * {@code lang/} (e.g. {@code lang/messages_en.yml}), with built-in translations for
 * English, Simplified Chinese, Russian, Spanish, Brazilian Portuguese, German, French,
 * Traditional Chinese, Japanese, Korean, Turkish, Polish, Italian, Dutch, Vietnamese, Thai and
 * Indonesian, extracted to disk and editable.
 * The active language is chosen by the plugin settings. Missing keys fall back to the built-in
 * English text, so partially translated files keep working.
 */
public final class Messages {

    public static final String DEFAULT_LANGUAGE = "en";

    private static final String LANG_FOLDER = "lang";
    private static final String[] BUNDLED_LANGUAGES = {
            "en", "zh_cn", "ru", "es", "pt_br",
            "de", "fr", "zh_tw", "ja", "ko",
            "tr", "pl", "it", "nl", "vi", "th", "id"
    };
    /**
     * Only these keys are ever resolved and raw returns null for any other, so a new message key
     * must be listed here as well as in the templates.
     */
    private static final String[] KNOWN_KEYS = {
            "auto-login", "auto-register",
            "console-login", "console-register",
            "command-reload-done",
            "command-status-header", "command-status-state", "command-status-delay",
            "command-status-auto-register", "command-status-usage",
            "command-status-enabled", "command-status-disabled"
    };

    private final JavaPlugin plugin;
    /**
     * Swapped for a new map on each load rather than modified, so a concurrent reader sees either
     * the whole old set or the whole new one.
     */
    private volatile Map<String, String> entries = Collections.emptyMap();
    private volatile String loadedLanguage = DEFAULT_LANGUAGE;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Loads {@code lang/messages_<language>.yml}, extracting the bundled translation when the file
     * is missing. Unknown languages without a file or bundled translation fall back to English;
     * keys missing from the chosen file fall back to the same language's bundled defaults, then
     * to the built-in English text.
     */
    public void load(String language) {
        // Example: " PT-BR " becomes "pt_br", and null or blank becomes "en".
        String effective = normalize(language);

        File requestedFile = fileFor(effective);
        // A file already on disk is used as-is even for a language that is not bundled, so a
        // hand-made messages_xx.yml works.
        if (!requestedFile.exists()) {
            if (hasBundled(effective)) {
                extract(effective);
            } else if (!DEFAULT_LANGUAGE.equals(effective)) {
                plugin.getLogger().warning("Language '" + effective + "' has no file in "
                        + LANG_FOLDER + "/ and is not bundled, falling back to '"
                        + DEFAULT_LANGUAGE + "'.");
                // For example "xx" with no file and no bundled resource loads English instead.
                effective = DEFAULT_LANGUAGE;
            }
            // Recomputed for the possibly changed language, and English is extracted if its file
            // is absent too.
            requestedFile = fileFor(effective);
            if (!requestedFile.exists() && hasBundled(effective)) {
                extract(effective);
            }
        }

        // Without a file every value comes from the bundled fallbacks.
        YamlConfiguration disk = requestedFile.exists()
                ? YamlConfiguration.loadConfiguration(requestedFile)
                : new YamlConfiguration();
        YamlConfiguration bundled = readBundled(effective);
        // Skipped for English, whose bundled copy is already the second fallback.
        YamlConfiguration english = DEFAULT_LANGUAGE.equals(effective) ? null : readBundled(DEFAULT_LANGUAGE);

        Map<String, String> resolved = new HashMap<>();
        for (String key : KNOWN_KEYS) {
            // An empty string set in the file is not null, so setting a key to "" silences that
            // message instead of falling back.
            String value = disk.getString(key);
            if (value == null && bundled != null) {
                value = bundled.getString(key);
            }
            if (value == null && english != null) {
                value = english.getString(key);
            }
            // Keys with no text anywhere become empty, which raw treats as absent.
            resolved.put(key, value == null ? "" : value);
        }
        entries = resolved;
        // Records the fallback language, not the requested one.
        loadedLanguage = effective;
        plugin.getLogger().info("Loaded messages from " + LANG_FOLDER + "/" + fileNameFor(effective) + ".");
    }

    /**
     * Extracts every bundled translation that is not yet on disk (existing files are never
     * overwritten) and refreshes the files already present with any keys the current templates
     * added - see {@link LanguageSelfHealer}. Called before {@link #load}.
     */
    public void extractBundledLanguages() {
        for (String language : BUNDLED_LANGUAGES) {
            File file = fileFor(language);
            if (!file.exists()) {
                if (hasBundled(language)) {
                    extract(language);
                }
            } else {
                // Only bundled languages are visited, so custom language files are never
                // refreshed.
                LanguageSelfHealer.refresh(plugin, language);
            }
        }
    }

    /** @return the effective language currently loaded (after fallback resolution). */
    public String getLanguage() {
        return loadedLanguage;
    }

    public void send(CommandSender target, String key, String... replacements) {
        String message = raw(key, replacements);
        // An empty translation suppresses delivery entirely.
        if (message == null || message.isEmpty()) {
            return;
        }
        target.sendMessage(message);
    }

    /** Logs a message to the server console with a plain {@code [FloodPass]} prefix. */
    public void sendConsole(Player player, String key) {
        // Placeholders {name} and {uuid} are filled from the player.
        String message = raw(key, "{name}", player.getName(), "{uuid}", String.valueOf(player.getUniqueId()));
        if (message == null || message.isEmpty()) {
            return;
        }
        plugin.getServer().getConsoleSender().sendMessage("[FloodPass] " + message);
    }

    /**
     * Resolves a key to its colorized message text with the given replacements applied
     * ({@code {placeholder}} tokens, then {@code &} color codes). Returns {@code null} when the
     * key is missing or empty, so callers can skip delivery entirely.
     */
    public String raw(String key, String... replacements) {
        String message = entries.get(key);
        if (message == null || message.isEmpty()) {
            return null;
        }
        // Replacements are read as token/value pairs and applied in order, and an unpaired last
        // element is ignored. Example: raw("command-status-delay", "{ticks}", "20") turns
        // "{ticks}" into "20".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            message = message.replace(replacements[i], replacements[i + 1]);
        }
        // Colour codes are translated after substitution, so an & sequence inside a replaced value
        // also becomes a colour code.
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    private YamlConfiguration readBundled(String language) {
        InputStream stream = plugin.getResource(resourcePath(language));
        if (stream == null) {
            return null;
        }
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        try {
            return YamlConfiguration.loadConfiguration(reader);
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }

    private boolean hasBundled(String language) {
        InputStream stream = plugin.getResource(resourcePath(language));
        if (stream == null) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    private void extract(String language) {
        File folder = new File(plugin.getDataFolder(), LANG_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Passing false leaves an existing file untouched; the folder is created first.
        plugin.saveResource(resourcePath(language), false);
    }

    private static String normalize(String language) {
        if (language == null || language.trim().isEmpty()) {
            return DEFAULT_LANGUAGE;
        }
        return language.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private static String fileNameFor(String language) {
        return "messages_" + language + ".yml";
    }

    private static String resourcePath(String language) {
        return LANG_FOLDER + "/" + fileNameFor(language);
    }

    private File fileFor(String language) {
        return new File(new File(plugin.getDataFolder(), LANG_FOLDER), fileNameFor(language));
    }
}
