package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Templates;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The stamp library: file-backed templates, server structure saves and a
 * small set bundled in the plugin JAR.
 *
 * <p>This layer only locates and lists templates.
 *
 * <p>Precedence: a {@code .nbt} file in the library directory beats a server
 * save of the same name, which beats the bundled fallback.
 */
public final class TemplateLibrary {

    /** The templates shipped with the plugin. */
    public static final List<String> BUNDLED = List.of("alcove", "plinth");

    /** A safe stamp name: lowercase letters, digits, {@code _ . -}. */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_.-]{1,64}");

    private static final String SUFFIX = ".nbt";

    private final Path directory;
    private final Templates templates;

    /** @param directory the folder holding stamp files */
    public TemplateLibrary(Path directory, Templates templates) {
        this.directory = directory;
        this.templates = templates;
    }

    /** A located template plus the bytes to parse. */
    public static final class Found {
        private final Template.Source source;
        private final byte[] data;

        public Found(Template.Source source, byte[] data) {
            this.source = source;
            this.data = data.clone();
        }

        public Template.Source source() {
            return source;
        }

        /** A copy of the {@code .nbt} bytes. */
        public byte[] data() {
            return data.clone();
        }
    }

    /** Looks up a template by name — files first, then server saves, then bundled. */
    public Optional<Found> find(String name) {
        if (!NAME.matcher(name).matches()) {
            return Optional.empty();
        }
        Path file = directory.resolve(name + SUFFIX);
        if (Files.isRegularFile(file)) {
            try {
                return Optional.of(new Found(Template.Source.FILE, Files.readAllBytes(file)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // A save in the server's structure store shadows the bundled
        // fallback of the same name.
        Optional<byte[]> saved = templates.saved(name);
        if (saved.isPresent()) {
            return Optional.of(new Found(Template.Source.STRUCTURE, saved.get()));
        }
        return bundled(name).map(data -> new Found(Template.Source.BUNDLED, data));
    }

    /** Loads a template shipped in the plugin JAR, or empty. */
    public static Optional<byte[]> bundled(String name) {
        if (!BUNDLED.contains(name)) {
            return Optional.empty();
        }
        try (InputStream stream = TemplateLibrary.class.getResourceAsStream("/templates/" + name + SUFFIX)) {
            return stream == null ? Optional.empty() : Optional.of(stream.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stamp names available — files, structure-store saves and bundled ones. */
    public List<String> names() {
        TreeSet<String> names = new TreeSet<>(BUNDLED);
        names.addAll(templates.savedNames());
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                files.map(file -> file.getFileName().toString())
                        .filter(file -> file.endsWith(SUFFIX))
                        .map(file -> file.substring(0, file.length() - SUFFIX.length()))
                        .filter(name -> NAME.matcher(name).matches())
                        .forEach(names::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return List.copyOf(names);
    }
}
