/*
 * Scans every Java source under src/main/java for literal message keys. It fails, listing the
 * keys, if any of them is missing from the bundled default messages.
 */
package com.syletia.seasons.core.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class MessageKeysTest {

    /** A whole dotted key literal (not the head of a concatenation) handed to get, text or plain on a Messages. */
    private static final Pattern CALL = Pattern.compile("\\b(?:messages(?:\\(\\)|\\.get\\(\\))?|m|now)\\s*\\.\\s*"
            + "(?:get|text|plain)\\(\\s*\"([a-z0-9][a-z0-9_-]*(?:\\.[a-z0-9_-]+)+)\"(?!\\s*\\+)");

    @Test
    void everyLiteralKeyTheSourceAsksForIsBundled() throws IOException {
        // Looks one folder up first, so the sources are found whether the test runs from a
        // subproject folder or from the root.
        Path root = Files.isDirectory(Path.of("../src/main/java")) ? Path.of("../src/main/java") : Path.of("src/main/java");
        var messages = Messages.defaults();
        List<String> missing;
        try (Stream<Path> files = Files.walk(root)) {
            // distinct and sorted turn the failure into a stable list that names each missing key
            // once.
            missing = files.filter(file -> file.toString().endsWith(".java")).flatMap(MessageKeysTest::keys)
                    .filter(key -> !messages.has(key)).distinct().sorted().toList();
        }
        assertEquals(List.of(), missing);
    }

    private static Stream<String> keys(Path file) {
        try {
            return CALL.matcher(Files.readString(file)).results().map(found -> found.group(1));
        } catch (IOException e) {
            // A lambda inside a stream cannot throw the checked IOException, so it is wrapped in
            // an unchecked one.
            throw new UncheckedIOException(e);
        }
    }
}
