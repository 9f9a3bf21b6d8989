/*
 * Adds to an existing lang file the keys its bundled template gained, working on raw text lines
 * rather than parsed YAML. refresh reads both texts, parseChunks turns the template into ordered
 * key-to-lines chunks, and collectKeys finds what the disk file already defines. insertMissing
 * then splices each missing chunk in after an anchor key and its value lines, re-scanning line
 * positions after every insertion. Keys are compared by bare name whatever their indentation, and
 * all methods are static with no state kept between calls.
 */
package com.dalvedex.floodpass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Merges keys present in the bundled translation templates into an existing
 * {@code lang/messages_xx.yml} on the server when that file lacks them.
 *
 * <p>{@link Messages#load} only extracts a bundled template when the target file is
 * <em>missing</em>, so files already on disk never receive keys added to the templates later.
 * Existing values are never touched; only keys that exist in the template but not in the file
 * are added.
 *
 * <p>Design points:
 * <ul>
 *   <li>Each new key is inserted together with the comment block directly above it in the
 *       bundled template.</li>
 *   <li>Lines are copied as-is, never re-serialized, so the file's formatting survives.</li>
 *   <li>Placement is key-anchored: a new key goes after the nearest <em>preceding</em> template
 *       key that the file already has; without such a key it is appended at the end.</li>
 *   <li>The file is only written when keys are missing, and read or write failures leave it
 *       untouched.</li>
 * </ul>
 */
final class LanguageSelfHealer {

    private static final String LANG_FOLDER = "lang";
    /**
     * Matches an optionally indented key of letters, digits, underscores or hyphens, a colon, then
     * either nothing or whitespace plus a value. "auto-login: &aHi" yields auto-login, while
     * "auto-login:x" and dotted keys do not match.
     */
    private static final Pattern KEY_LINE = Pattern.compile("^\\s*([A-Za-z0-9_-]+)\\s*:(?:[ \\t]+.*)?$");

    private LanguageSelfHealer() {
    }

    /**
     * Adds any keys present in the bundled {@code language}-template but missing from the
     * on-disk file. Best-effort: returns silently on missing files or resources.
     */
    static void refresh(JavaPlugin plugin, String language) {
        File file = languageFile(plugin, language);
        // Also covers a data folder with no lang directory yet.
        if (!file.exists()) {
            return; // Messages handles extraction of missing files
        }
        String template = readBundledText(plugin, language);
        if (template == null) {
            return;
        }
        String disk = readText(file);
        if (disk == null) {
            plugin.getLogger().warning("Could not read " + LANG_FOLDER + "/" + file.getName()
                    + "; refresh skipped.");
            return;
        }

        // Template chunks (comment block + key line + value lines) appear in template order.
        Map<String, List<String>> chunks = new LinkedHashMap<>();
        parseChunks(template, chunks);
        // Empty when the template has no line KEY_LINE accepts, so there is nothing to merge.
        if (chunks.isEmpty()) {
            return;
        }

        Set<String> diskKeys = collectKeys(disk);
        List<String> missing = new ArrayList<>();
        // Iterating the LinkedHashMap keeps missing keys in template order, which insertMissing
        // relies on.
        for (String key : chunks.keySet()) {
            if (!diskKeys.contains(key)) {
                missing.add(key);
            }
        }
        if (missing.isEmpty()) {
            return;
        }

        String merged = insertMissing(disk, chunks, missing);
        try {
            // The merged text replaces the whole file, encoded as UTF-8 with LF line endings,
            // since CRLF was folded while splitting.
            Files.write(file.toPath(), merged.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write " + LANG_FOLDER + "/" + file.getName() + ": " + e);
            return;
        }
        plugin.getLogger().info("Language file " + LANG_FOLDER + "/" + file.getName()
                + " updated: added " + missing.size() + " missing key(s) from the bundled template.");
    }

    /** Splits the template into per-key chunks: each key's comment block, key line and value lines. */
    private static void parseChunks(String template, Map<String, List<String>> chunks) {
        List<String> pending = new ArrayList<>();
        List<String> chunk = null; // the chunk of the last key line
        // CRLF is folded to LF first. The -1 limit keeps trailing empty strings, so a final
        // newline survives as an empty last element.
        for (String line : template.replace("\r\n", "\n").split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("#")) {
                pending.add(line);
                continue;
            }
            Matcher matcher = KEY_LINE.matcher(line);
            // A duplicate key in the template replaces the earlier chunk but keeps the first key's
            // position in the map. The lines of a multi-line value (indented, or list items) join
            // the chunk of the key above them; blank lines inside such a value are not copied.
            if (matcher.matches()) {
                chunk = new ArrayList<>(pending);
                chunk.add(line);
                chunks.put(matcher.group(1), chunk);
            } else if (chunk != null && !trimmed.isEmpty()
                    && (Character.isWhitespace(line.charAt(0)) || trimmed.startsWith("-"))) {
                chunk.add(line);
            }
            // Any non-comment line ends the pending block: comments must hug their key.
            pending.clear();
        }
    }

    /** Every key the on-disk file already defines. */
    private static Set<String> collectKeys(String text) {
        Set<String> keys = new LinkedHashSet<>();
        for (String line : text.replace("\r\n", "\n").split("\n", -1)) {
            String trimmed = line.trim();
            // A commented-out key such as "# auto-login: x" does not count as present.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            Matcher matcher = KEY_LINE.matcher(line);
            if (matcher.matches()) {
                keys.add(matcher.group(1));
            }
        }
        return keys;
    }

    private static String insertMissing(String disk, Map<String, List<String>> chunks, List<String> missing) {
        // A mutable copy, since chunks are inserted into it by index.
        List<String> lines = new ArrayList<>(Arrays.asList(disk.replace("\r\n", "\n").split("\n", -1)));
        Map<String, Integer> keyLine = scanKeyLines(lines);
        Set<String> presentKeys = new LinkedHashSet<>(keyLine.keySet());
        List<String> templateKeys = new ArrayList<>(chunks.keySet()); // template order

        // One at a time, re-indexing after each insertion: several missing keys can anchor on
        // the same neighbor and must keep their template order.
        for (String key : missing) {
            // The nearest key above it in the template that the file already has.
            String anchor = null;
            // Example: the template order is a, b, c and only a is on disk. b anchors on a and
            // goes right after a's line, then counts as present. c then anchors on b and lands
            // after it, so the order stays a, b, c.
            for (int i = templateKeys.indexOf(key) - 1; i >= 0; i--) {
                String candidate = templateKeys.get(i);
                if (presentKeys.contains(candidate)) {
                    anchor = candidate;
                    break;
                }
            }
            List<String> chunk = chunks.get(key);
            if (anchor == null) {
                // When the file ends with a newline its last element is empty, so the appended
                // chunk follows one blank line.
                lines.addAll(chunk); // no anchor: append at the end
            } else {
                int anchorIndex = keyLine.get(anchor);
                // The anchor's own value lines (a nested section, a list or a block scalar: lines
                // indented deeper, or list items at its indentation) stay under it.
                String anchorLine = lines.get(anchorIndex);
                int anchorIndent = anchorLine.indexOf(anchorLine.trim());
                for (int i = anchorIndex + 1; i < lines.size(); i++) {
                    String trimmed = lines.get(i).trim();
                    if (trimmed.isEmpty()) {
                        continue;
                    }
                    int indent = lines.get(i).indexOf(trimmed);
                    if (indent < anchorIndent || indent == anchorIndent && !trimmed.startsWith("-")) {
                        break;
                    }
                    anchorIndex = i;
                }
                List<String> withSpacer = new ArrayList<>(chunk);
                // The spacer is added only when the chunk starts with a comment; a bare key line
                // sits directly under its anchor.
                if (!withSpacer.isEmpty() && withSpacer.get(0).trim().startsWith("#")) {
                    withSpacer.add(0, ""); // blank line separating the new comment block from the anchor
                }
                lines.addAll(anchorIndex + 1, withSpacer);
            }
            presentKeys.add(key);
            keyLine = scanKeyLines(lines); // positions shifted
        }

        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Every element gets a newline, so the empty last element left by a trailing newline
            // adds a second one. Example: lines "a: 1" and "" give "a: 1\n\n", which the loop
            // below trims to "a: 1\n".
            out.append(line).append('\n');
        }
        // Collapse trailing blank lines down to one final newline.
        String merged = out.toString();
        // The length guard keeps at least one character, so text made only of newlines ends as a
        // single "\n".
        while (merged.length() > 1 && merged.endsWith("\n\n")) {
            merged = merged.substring(0, merged.length() - 1);
        }
        return merged;
    }

    /** Maps each key to the index of its line. */
    private static Map<String, Integer> scanKeyLines(List<String> lines) {
        Map<String, Integer> keyLine = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String trimmed = lines.get(i).trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            Matcher matcher = KEY_LINE.matcher(lines.get(i));
            if (matcher.matches()) {
                // If a key appears on several lines, the last one wins.
                keyLine.put(matcher.group(1), i);
            }
        }
        return keyLine;
    }

    private static String readBundledText(JavaPlugin plugin, String language) {
        // Null for a language with no bundled template, which makes refresh skip the file.
        InputStream in = plugin.getResource(LANG_FOLDER + "/messages_" + language + ".yml");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure is treated like a missing template.
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Null here makes refresh log a warning and leave the file alone.
            return null;
        }
    }

    private static File languageFile(JavaPlugin plugin, String language) {
        return new File(new File(plugin.getDataFolder(), LANG_FOLDER), "messages_" + language + ".yml");
    }
}
