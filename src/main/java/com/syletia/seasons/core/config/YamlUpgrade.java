/*
 * Merges missing keys from a bundled default YAML into a written copy purely as text lines, so the
 * copy's own comments and layout survive. add splits both texts into lines, then for each missing
 * path asks block for the bundled lines. block locates keys by indentation through find, end and
 * childIndent. Root keys are appended at the end; deeper ones go to insertNested, which walks the
 * written lines the same way and splices the block in at the section's depth. The written line
 * list is changed in place, so later paths see earlier insertions. Anything that can't be placed
 * is reported in byHand with a reason rather than thrown.
 */
package com.syletia.seasons.core.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds the keys a YAML file is missing, at the positions the bundled file has them, comments and
 * all. Everything here works on lines and refuses when the file is not in the bundled file's usual
 * form.
 */
final class YamlUpgrade {
    /**
     * Group 1 is the indent (spaces only), group 2 the key with optional double quotes, group 3
     * everything after the colon. For example, `  "a.b": 3 # x` gives indent 2, key `"a.b"` and
     * rest ` 3 # x`. A sequence item such as "- a: b" never matches, because a space can't appear
     * in the key.
     */
    private static final Pattern KEY = Pattern.compile("^( *)(\"?[A-Za-z0-9_.-]+\"?):(.*)$");

    /** The new text and what happened: every missing key either lands in {@code added} or is named in {@code byHand}. */
    record Result(String text, List<String> added, List<String> byHand) {
        /**
         * The lists are copied so the returned Result doesn't change along with add's working
         * lists.
         */
        Result {
            added = List.copyOf(added);
            byHand = List.copyOf(byHand);
        }
    }

    private YamlUpgrade() {
    }

    /**
     * Adds each missing path (first segment from the top of the file, the rest within) with the
     * bundled file as the source of the lines, keeping the file's own line endings. Paths are tried
     * in order. A root-level block is appended after a blank line; anything deeper is inserted at the
     * end of its parent section. When a key cannot be added, it is named with the reason instead.
     */
    static Result add(String written, String bundled, List<List<String>> missing) {
        // A single CRLF anywhere makes the whole output use CRLF.
        final var newline = written.contains("\r\n") ? "\r\n" : "\n";
        // A limit of -1 keeps trailing empty strings: "a\nb\n" splits to ["a", "b", ""].
        final var lines = new ArrayList<>(List.of(written.replace("\r\n", "\n").split("\n", -1)));
        if (!lines.isEmpty() && lines.getLast().isEmpty()) lines.removeLast(); // the final newline's blank, not an empty line
        // The bundled text's trailing empty entry is left in; block never takes it, because end
        // stops at the last non-blank line.
        final var source = List.of(bundled.replace("\r\n", "\n").split("\n", -1));
        final var added = new ArrayList<String>();
        final var byHand = new ArrayList<String>();
        // Paths are handled in order, so a later path can land inside a section that an earlier
        // path just added.
        for (var parts : missing) {
            final var path = String.join(".", parts);
            final var block = block(source, parts);
            if (block.isEmpty()) {
                byHand.add(path + ": not in the bundled file's usual form");
                continue;
            }
            final var taken = block.get();
            if (parts.size() == 1) { // a new root key: separate it from the one above by one blank line
                while (!lines.isEmpty() && lines.getLast().isBlank()) lines.removeLast();
                // The blank line is added only when something is above, so an empty file gets no
                // leading blank line.
                if (!lines.isEmpty()) lines.add("");
                lines.addAll(taken);
                added.add(path);
                continue;
            }
            // On success the lines have already been changed in place; on refusal they are
            // untouched and the reason comes back.
            final var refused = insertNested(lines, parts, taken);
            if (refused.isPresent()) {
                byHand.add(path + ": " + refused.get());
                continue;
            }
            added.add(path);
        }
        // The output always ends with exactly one newline in the file's own style: "a: 1\r\n"
        // comes back as "a: 1\r\n" plus any added lines.
        return new Result(String.join(newline, lines) + newline, added, byHand);
    }

    /**
     * The bundled file's lines for a path: the comment lines directly above the key at its own depth,
     * the key's line, its block below, and any commented-out sequence items that follow at the key's
     * depth.
     */
    static Optional<List<String>> block(List<String> source, List<String> path) {
        int from = 0, to = source.size(), indent = 0, at = -1;
        for (String key : path) {
            at = find(source, from, to, indent, key);
            if (at < 0) return Optional.empty();
            final var end = end(source, at, indent);
            from = at + 1;
            to = end;
            indent = childIndent(source, from, to).orElse(indent + 2);
        }
        final var keyIndent = indentOf(source.get(at));
        int start = at;
        while (start > 0 && isComment(source.get(start - 1), keyIndent)) start--;
        int end = end(source, at, keyIndent);
        while (end < source.size() && isExample(source.get(end), keyIndent)) end++;
        return Optional.of(List.copyOf(source.subList(start, end)));
    }

    private static Optional<String> insertNested(List<String> lines, List<String> path, List<String> block) {
        int from = 0, to = lines.size(), indent = 0;
        for (int i = 0; i < path.size() - 1; i++) {
            final var at = find(lines, from, to, indent, path.get(i));
            if (at < 0) return Optional.of(path.get(i) + " isn't in the file as a section");
            final var m = KEY.matcher(lines.get(at));
            // stripComment drops a trailing comment first, so "a:   # note" counts as a section
            // while "a: {x: 1}" is refused.
            final var rest = m.matches() ? stripComment(m.group(3)).strip() : "";
            if (!rest.isEmpty()) return Optional.of(path.get(i) + " is written on one line; add it there by hand");
            final var end = end(lines, at, indent);
            from = at + 1;
            to = end;
            // The depth comes from the written file, so inserted lines follow its own indent
            // width.
            indent = childIndent(lines, from, to).orElse(indent + 2);
        }
        // The bundled lines re-rooted at the section's own child depth, within-block indentation kept.
        final int bundledIndent = block.stream().filter(l -> !l.isBlank()).mapToInt(YamlUpgrade::indentOf).min().orElse(0);
        final var shifted = new ArrayList<String>();
        for (String line : block) {
            // Relative indentation is kept: a bundled block at 4 with a nested line at 6, moved
            // into a section whose children sit at 2, becomes 2 and 4.
            shifted.add(line.isBlank() ? line
                    : " ".repeat(indent) + line.substring(Math.min(bundledIndent, indentOf(line))));
        }
        // The new lines go after the section's last deeper line, before whatever follows at the
        // parent's depth or shallower.
        int insertAt = to;
        // Insert before any blank lines that end the section.
        while (insertAt > from && lines.get(insertAt - 1).isBlank()) insertAt--;
        lines.addAll(insertAt, shifted);
        return Optional.empty();
    }

    /**
     * Only keys at exactly this indent match, so a same-named key deeper down is skipped. Quotes
     * are stripped before comparing, so `"a"` matches a.
     */
    private static int find(List<String> lines, int from, int to, int indent, String key) {
        for (int i = from; i < to; i++) {
            final var m = KEY.matcher(lines.get(i));
            if (m.matches() && m.group(1).length() == indent && m.group(2).replace("\"", "").equals(key)) return i;
        }
        return -1;
    }

    /** One past the block's last non-blank line deeper than the key; blank lines inside the block stay inside. */
    private static int end(List<String> lines, int at, int indent) {
        // With no deeper line the result is at + 1, an empty block. For ["a:", "  b: 1", "", "  c:
        // 2", "d: 3"] at 0 with indent 0, the result is 4: the blank line is passed over, c is
        // included, and the scan stops at d.
        int last = at;
        for (int i = at + 1; i < lines.size(); i++) {
            final var line = lines.get(i);
            if (line.isBlank()) continue;
            if (indentOf(line) <= indent) break;
            last = i;
        }
        return last + 1;
    }

    /**
     * Comment and blank lines are skipped, so only a real key or value line decides the child
     * depth; a block holding nothing else gives empty.
     */
    private static Optional<Integer> childIndent(List<String> lines, int from, int to) {
        for (int i = from; i < to; i++) {
            final var line = lines.get(i);
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            return Optional.of(indentOf(line));
        }
        return Optional.empty();
    }

    private static boolean isComment(String line, int indent) {
        // The comment must sit at exactly this indent; a blank line or a deeper or shallower
        // comment does not count.
        return !line.isBlank() && indentOf(line) == indent && line.strip().startsWith("#");
    }

    /** A commented-out sequence item at the given depth. */
    private static boolean isExample(String line, int indent) {
        if (!isComment(line, indent)) return false;
        // Spaces after the '#' are allowed: "#   - item" counts, while "#-item" does not.
        final var after = line.strip().substring(1).strip();
        return after.startsWith("- ");
    }

    /**
     * Only spaces are counted, so a tab-indented line reads as depth 0.
     */
    private static int indentOf(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') i++;
        return i;
    }

    private static String stripComment(String value) {
        boolean single = false, dbl = false;
        // Quote characters toggle a quoted state, and a '#' starts a comment only outside quotes
        // and at the start or after a space. For example, `"a#b" # c` keeps `"a#b" `.
        for (int i = 0; i < value.length(); i++) {
            final var c = value.charAt(i);
            if (c == '\'' && !dbl) single = !single;
            else if (c == '"' && !single) dbl = !dbl;
            else if (c == '#' && !single && !dbl && (i == 0 || value.charAt(i - 1) == ' ')) return value.substring(0, i);
        }
        return value;
    }
}
