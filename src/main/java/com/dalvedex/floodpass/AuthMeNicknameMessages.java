/*
 * Decides whether a kick message is AuthMe's invalid-nickname kick by matching it against regexes
 * built from the characters_in_name entry of each AuthMe message file. match and describe read a
 * cached map from source file name to pattern through snapshot. snapshot rebuilds the map with
 * scan only when a fingerprint of the on-disk messages folder changes or invalidate has been
 * called. scan fills the map from the folder first and then from the messages/ entries inside the
 * AuthMe jar. Colour codes are stripped from both the templates and the kick messages before they
 * are compared.
 */
package com.dalvedex.floodpass;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Recognizes AuthMe's invalid-nickname kick without hard-coding its wording.
 *
 * Templates are scanned from every AuthMe message file:
 *   - the on-disk messages folder, and
 *   - the message files bundled inside the AuthMe jar itself, for file names
 *     that have no usable on-disk copy.
 *
 * The "characters_in_name" message is stripped of colors and turned into a
 * matcher with %placeholders as wildcards.
 */
final class AuthMeNicknameMessages {

    /**
     * Only names shaped like messages_xx.yml count. The same pattern is used for scanning and for
     * the fingerprint, so other files in the folder neither load nor trigger rescans.
     */
    private static final Pattern TEMPLATE_FILE = Pattern.compile("^messages_[a-z0-9_]+\\.yml$");
    /**
     * A placeholder is a percent sign followed by lower-case letters, digits or underscores; a
     * name written in upper case after % stays literal text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[a-z0-9_]+");
    // Hex (&#RRGGBB), Spigot hex (§x§R§R§G§G§B§B) and legacy color/format codes.
    private static final Pattern COLOR = Pattern.compile("&#[0-9a-fA-F]{6}|§x(?:§[0-9a-fA-F]){6}|[&§][0-9a-fk-orA-FK-OR]");
    private static final String TEMPLATE_KEY = "characters_in_name";
    private static final int MAX_LISTED_SOURCES = 3;

    private final JavaPlugin plugin;
    private final Plugin authMe;
    private final File messagesFolder;

    /**
     * Both fields are volatile so match can read them without the lock. stamp starts at
     * Long.MIN_VALUE so the first snapshot always scans.
     */
    private volatile Map<String, Pattern> templates = Collections.emptyMap();
    private volatile long stamp = Long.MIN_VALUE;

    AuthMeNicknameMessages(JavaPlugin plugin) {
        this.plugin = plugin;
        // Looked up once at construction; if AuthMe is absent, authMe and messagesFolder stay null
        // and every scan yields no templates.
        this.authMe = Bukkit.getPluginManager().getPlugin("AuthMe");
        this.messagesFolder = authMe == null ? null : new File(authMe.getDataFolder(), "messages");
    }

    /** Returns the matching template's source name, or {@code null} if the kick is unrelated. */
    String match(String rawKickMessage) {
        if (rawKickMessage == null || rawKickMessage.isEmpty()) {
            return null;
        }
        String plain = stripColors(rawKickMessage);
        // HashMap order is unspecified, so when several templates match, which file name is
        // returned is not fixed.
        for (Map.Entry<String, Pattern> entry : snapshot().entrySet()) {
            if (entry.getValue().matcher(plain).matches()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** One-line summary of the loaded templates. */
    String describe() {
        Map<String, Pattern> snapshot = snapshot();
        if (snapshot.isEmpty()) {
            return "0 templates (no AuthMe message file readable)";
        }
        List<String> names = new ArrayList<>(snapshot.keySet());
        Collections.sort(names);
        StringBuilder summary = new StringBuilder();
        summary.append(names.size()).append(" template(s): ");
        // At most three names are listed, in sorted order; for example, five templates give "5
        // template(s): a, b, c, ...".
        for (int i = 0; i < names.size() && i < MAX_LISTED_SOURCES; i++) {
            if (i > 0) {
                summary.append(", ");
            }
            summary.append(names.get(i));
        }
        if (names.size() > MAX_LISTED_SOURCES) {
            summary.append(", ...");
        }
        return summary.toString();
    }

    /** Forces the next match to rescan the message files. */
    void invalidate() {
        // The sentinel makes the next snapshot see a mismatch and rescan even if the folder
        // fingerprint is unchanged. This is the only way changes inside the jar are picked up,
        // since the fingerprint covers the folder alone.
        stamp = Long.MIN_VALUE;
    }

    /** Builds the template snapshot up front so the first kick does not pay for it. */
    void preload() {
        snapshot();
    }

    /**
     * The full hex forms come first in the pattern, so a Spigot hex run is removed as a whole
     * instead of leaving a stray §x, which the single-code branch does not match.
     */
    static String stripColors(String input) {
        return COLOR.matcher(input).replaceAll("");
    }

    private Map<String, Pattern> snapshot() {
        // The fingerprint is recomputed on every call, listing the folder each time. The second
        // comparison under the lock lets only one of several racing threads rescan for the same
        // change.
        long current = currentStamp();
        if (current != stamp) {
            synchronized (this) {
                if (current != stamp) {
                    templates = scan();
                    stamp = current;
                }
            }
        }
        return templates;
    }

    private Map<String, Pattern> scan() {
        Map<String, Pattern> result = new HashMap<>();
        scanFolder(result);
        // Folder first: scanJar skips jar entries whose bare file name already has a folder
        // pattern, and it stores its own patterns under "name (jar)", so the two sources never
        // share a key.
        scanJar(result);
        return result;
    }

    private void scanFolder(Map<String, Pattern> result) {
        if (messagesFolder == null || !messagesFolder.isDirectory()) {
            return;
        }
        File[] files = messagesFolder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!TEMPLATE_FILE.matcher(file.getName()).matches()) {
                continue;
            }
            try {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                String template = findTemplate(config);
                // A file without a usable characters_in_name value, or one whose template compile
                // refuses, is simply left out of the map.
                Pattern pattern = template == null ? null : compile(template);
                if (pattern != null) {
                    result.put(file.getName(), pattern);
                }
            } catch (Exception error) {
                plugin.getLogger().warning("Could not read AuthMe message file " + file.getName() + ": " + error);
            }
        }
    }

    private void scanJar(Map<String, Pattern> result) {
        if (authMe == null) {
            return;
        }
        try {
            // Finds the jar AuthMe's main class was loaded from; a missing code source or a
            // non-file location throws and lands in the catch below.
            URL location = authMe.getClass().getProtectionDomain().getCodeSource().getLocation();
            File jar = new File(location.toURI());
            if (!jar.isFile()) {
                return;
            }
            JarFile jarFile = new JarFile(jar);
            try {
                Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (!name.startsWith("messages/")) {
                        continue;
                    }
                    String fileName = name.substring("messages/".length());
                    // Entries in deeper folders keep a slash in fileName and fail the pattern. A
                    // folder file with no usable template added no key, so its jar copy is still
                    // used.
                    if (!TEMPLATE_FILE.matcher(fileName).matches() || result.containsKey(fileName)) {
                        continue;
                    }
                    String template = readTemplate(jarFile.getInputStream(entry));
                    Pattern pattern = template == null ? null : compile(template);
                    if (pattern != null) {
                        result.put(fileName + " (jar)", pattern);
                    }
                }
            } finally {
                jarFile.close();
            }
        } catch (Throwable error) {
            // Any failure here only skips the templates bundled in the jar.
            plugin.getLogger().fine("AuthMe jar message scan skipped: " + error);
        }
    }

    /**
     * Reads a jar entry as UTF-8; any parse failure yields null, so one bad entry does not stop
     * the jar loop.
     */
    private String readTemplate(InputStream stream) {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        try {
            return findTemplate(YamlConfiguration.loadConfiguration(reader));
        } catch (Exception error) {
            return null;
        } finally {
            try {
                reader.close();
            } catch (IOException ignored) { }
        }
    }

    private static String findTemplate(YamlConfiguration config) {
        // Keys are searched at any depth, so the entry is found whether it sits at top level or
        // inside a section; the first non-empty value in key order wins.
        for (String key : config.getKeys(true)) {
            if (!key.equals(TEMPLATE_KEY) && !key.endsWith("." + TEMPLATE_KEY)) {
                continue;
            }
            String value = config.getString(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    /**
     * Example: "Bad name %name, use %valid" becomes ^\QBad name \E.*\Q, use \E.*\Q\E$. Literals
     * are quoted so regex characters in the message stay literal, and DOTALL lets a wildcard span
     * line breaks.
     */
    private static Pattern compile(String raw) {
        String template = stripColors(raw);
        StringBuilder regex = new StringBuilder("^");
        Matcher matcher = PLACEHOLDER.matcher(template);
        int cursor = 0;
        boolean hasLiteral = false;
        while (matcher.find()) {
            String literal = template.substring(cursor, matcher.start());
            // Whitespace-only literals do not count, so a template like "%a %b" is refused too.
            if (!literal.trim().isEmpty()) {
                hasLiteral = true;
            }
            regex.append(Pattern.quote(literal)).append(".*");
            cursor = matcher.end();
        }
        String tail = template.substring(cursor);
        if (!tail.trim().isEmpty()) {
            hasLiteral = true;
        }
        if (!hasLiteral) {
            // A pure-placeholder template would match every kick; refuse it.
            return null;
        }
        regex.append(Pattern.quote(tail)).append("$");
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /** Changes whenever any on-disk AuthMe message file is added, removed or updated. */
    private long currentStamp() {
        if (messagesFolder == null) {
            return -1L;
        }
        long value = messagesFolder.exists() ? messagesFolder.lastModified() : -1L;
        File[] files = messagesFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (TEMPLATE_FILE.matcher(file.getName()).matches()) {
                    value = value * 31 + file.lastModified();
                    value = value * 31 + file.getName().hashCode();
                }
            }
        }
        return value;
    }
}
