/*
 * Writes migrated values into the bundled default config.yml text line by line, so that its
 * comments, blank lines, key order and indentation stay as they are. A key's dotted path is found
 * from the keys above it with less indentation.
 */
package com.dalvedex.floodpass;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConfigTextMerger {
    /** An indented key, its colon, then its value or nothing for a section. */
    private static final Pattern KEY_LINE = Pattern.compile("^( *)([A-Za-z0-9_-]+):(?:[ \\t]+(.*))?$");

    private ConfigTextMerger() {
    }

    /**
     * Returns the default text with the value of each leaf named in migrations (dotted path to a
     * Boolean, Number or String) replaced, and all else as it was.
     */
    static String merge(String defaultText, Map<String, Object> migrations) {
        List<Integer> indents = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        String[] lines = defaultText.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = KEY_LINE.matcher(lines[i]);
            if (matcher.matches()) {
                int indent = matcher.group(1).length();
                // Keys at the same or a deeper indentation are closed by this one.
                while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                    indents.remove(indents.size() - 1);
                    keys.remove(keys.size() - 1);
                }
                indents.add(indent);
                keys.add(matcher.group(2));
                String path = String.join(".", keys);
                if (matcher.group(3) != null && migrations.containsKey(path)) {
                    lines[i] = matcher.group(1) + matcher.group(2) + ": " + scalar(migrations.get(path));
                }
            }
        }
        return String.join("\n", lines);
    }

    /** A String is double-quoted with escapes, so YAML reads back the same text. */
    private static String scalar(Object value) {
        if (!(value instanceof String)) {
            return String.valueOf(value);
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : ((String) value).toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c == '\n') {
                quoted.append("\\n");
            } else if (c == '\t') {
                quoted.append("\\t");
            } else if (c == '\r') {
                quoted.append("\\r");
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
