/*
 * Manages setup checkpoints as plain file copies: sources lists the live places copied, the world
 * data paths under world/ plus the two settings folders, and target and live map each file between
 * its live location and its place inside a checkpoint folder. take copies every source file into a
 * fresh folder, changes compares that copy with the live files, and restore writes it back and
 * deletes live files it lacks. imported reads the galleries inside a copy so a rollback can tell
 * which cells were already imported when the checkpoint was taken.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.GalleryFiles;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The setup checkpoints on disk: each one's copy of the data and
 * settings under {@code setup/checkpoints/<name>/}, and the diff and
 * restore against the live files.
 */
final class Checkpoints {
    /** The paths in the world folder a checkpoint copies. */
    private static final List<String> WORLD = List.of("galleries", "seasons", "templates", "hall.yml", "links.yml", "markers.yml", "data/season.json");
    /** Never copied into a checkpoint. */
    private static final String SECRETS = "secrets.yml";

    /** The world data folder. */
    private final Path world;

    /** The running config folder. */
    private final Path config;
    /** The checkpoints' folder. */
    private final Path directory;

    /**
     * Creates the checkpoints over the two folders they copy.
     *
     * @param world the world data folder.
     * @param config the running config folder.
     */
    Checkpoints(Path world, Path config) {
        this.world = world;
        this.config = config;
        // Checkpoint folders live under setup/, which is not in WORLD, so taking a checkpoint
        // never copies earlier checkpoints or the block log.
        directory = world.resolve("setup").resolve("checkpoints");
    }

    /** Where a checkpoint's copy rests. */
    Path folder(String name) {
        return directory.resolve(name);
    }

    /** Where the append-only block log rests. */
    Path blocks() {
        return world.resolve("setup").resolve("blocks.tsv");
    }

    /** The {@code gallery:cell} refs a checkpoint's galleries mark as imported. */
    Set<String> imported(String name) throws IOException {
        var found = new HashSet<String>();
        Path galleries = folder(name).resolve("world").resolve("galleries");
        // A copy without a galleries folder reports no imported cells.
        if (!Files.isDirectory(galleries)) {
            return found;
        }
        try (var files = Files.list(galleries)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".yml")).toList()) {
                // The gallery id is the file name without its .yml ending; a.yml with an imported
                // cell c3 adds a:c3.
                String id = file.getFileName().toString().replaceFirst("\\.yml$", "");
                try {
                    Gallery gallery = GalleryFiles.read(id, YamlConfigurationLoader.builder().path(file).build().load());
                    gallery.cells().stream().filter(Cell::imported).forEach(cell -> found.add(id + ":" + cell.id()));
                } catch (GalleryFiles.Invalid e) {
                    // A gallery in the copy that can't be parsed fails the whole read rather than
                    // reporting fewer imported cells.
                    throw new IOException("the checkpoint's " + file.getFileName() + " doesn't load", e);
                }
            }
        }
        return found;
    }

    /** What a checkpoint takes: the live places it reads from. */
    private List<Source> sources() {
        var found = new ArrayList<Source>();
        for (String path : WORLD) {
            // The checkpoint-side name keeps the world-relative path under world/, so
            // data/season.json is copied to world/data/season.json.
            found.add(new Source("world/" + path, world.resolve(path)));
        }
        found.add(new Source("config", config));
        // The web settings folder is the config folder's sibling named SeasonsWeb.
        found.add(new Source("web", config.resolveSibling("SeasonsWeb")));
        return found;
    }

    /**
     * One copied place: its path inside a checkpoint and where it rests
     * live. The settings folders copy only their top-level yml files;
     * the rest copy every file under them.
     *
     * @param inside its checkpoint-relative name, slash-separated.
     * @param live the live file or folder.
     */
    private record Source(String inside, Path live) {
        /** The settings folders. */
        boolean settings() {
            // Only these two sources get the top-level yml filter in files and the folder-name
            // labels in label.
            return inside.equals("config") || inside.equals("web");
        }
    }

    /** Copies the live data and settings into a fresh checkpoint folder, replacing any older copy of its name. */
    void take(String name) throws IOException {
        Path to = folder(name);
        // The older copy is removed first: Files.copy below runs without REPLACE_EXISTING and
        // would fail on a file already there, and files dropped from the live side would otherwise
        // linger in the copy.
        delete(to);
        Files.createDirectories(to);
        for (Source source : sources()) {
            for (Path file : files(source)) {
                Path target = target(to, source, file);
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }
    }

    /**
     * What differs between a checkpoint's copy and the live files, one
     * line per file, sorted: {@code -} for a live file the checkpoint
     * lacks, {@code ~} for a changed one, {@code +} for a file only the
     * checkpoint holds.
     */
    List<String> changes(String name) throws IOException {
        var out = new ArrayList<String>();
        Path from = folder(name);
        for (Source source : sources()) {
            var seen = new HashSet<Path>();
            for (Path file : files(source)) {
                // seen collects the checkpoint-side paths matched from the live side, so the
                // second pass finds the files only the checkpoint holds.
                Path kept = target(from, source, file);
                seen.add(kept);
                if (Files.notExists(kept)) {
                    out.add("- " + label(source, file));
                } else if (Files.mismatch(file, kept) != -1) {
                    out.add("~ " + label(source, file));
                }
            }
            for (Path kept : kept(from, source)) {
                if (!seen.contains(kept)) {
                    out.add("+ " + label(source, live(from, source, kept)));
                }
            }
        }
        // Natural order puts the + lines before the - lines before the ~ lines, each group sorted
        // by name across all sources.
        out.sort(Comparator.naturalOrder());
        return out;
    }

    /**
     * Restores a checkpoint over the live files: live files the
     * checkpoint lacks are deleted, and every file it holds is written
     * back. Files outside the sources are never touched.
     */
    void restore(String name) throws IOException {
        Path from = folder(name);
        // A missing copy is refused before anything is deleted, since the deletion pass would
        // otherwise remove every live file in the sources.
        if (!Files.isDirectory(from)) {
            throw new IOException("checkpoint " + name + " is gone");
        }
        for (Source source : sources()) {
            for (Path file : files(source)) {
                // For each source, deletion runs before the write-back, so a file present on both
                // sides is rewritten and never deleted.
                if (Files.notExists(target(from, source, file))) {
                    Files.delete(file);
                }
            }
            for (Path kept : kept(from, source)) {
                Path live = live(from, source, kept);
                Files.createDirectories(live.getParent());
                // Every kept file is written back through AtomicFiles, including the ones that
                // haven't changed.
                AtomicFiles.write(live, Files.readAllBytes(kept));
            }
        }
    }

    /** Removes a checkpoint's copy. */
    void remove(String name) throws IOException {
        delete(folder(name));
    }

    /** A file's readable name: the settings files under their folder's name, everything else its world path. */
    private String label(Source source, Path live) {
        if (source.settings()) {
            // Settings files are named by folder and file only, such as Seasons/config.yml; world
            // files by their path from the world folder, such as galleries/a.yml.
            return (source.inside().equals("web") ? "SeasonsWeb/" : "Seasons/") + live.getFileName();
        }
        return world.relativize(live).toString();
    }

    /** The files a checkpoint takes - the settings folders' top-level yml files, never the secrets; empty where a place doesn't exist. */
    private static List<Path> files(Source source) throws IOException {
        if (!Files.exists(source.live())) {
            return List.of();
        } else if (Files.isRegularFile(source.live())) {
            return List.of(source.live());
        }
        if (source.settings()) {
            try (var found = Files.list(source.live())) {
                // Filtering secrets.yml out here means it is never copied or diffed, and never
                // deleted or rewritten by a restore.
                return found.filter(path -> Files.isRegularFile(path)).filter(p -> p.getFileName().toString().endsWith(".yml"))
                        .filter(p -> !p.getFileName().toString().equals(SECRETS)).sorted().toList();
            }
        }
        try (var found = Files.walk(source.live())) {
            // Sorting gives a stable order for copying and diffing.
            return found.filter(path -> Files.isRegularFile(path)).sorted().toList();
        }
    }

    /** The files a checkpoint copy holds for its source; empty where it doesn't exist. */
    private static List<Path> kept(Path from, Source source) throws IOException {
        Path at = from.resolve(source.inside());
        if (Files.isRegularFile(at)) {
            return List.of(at);
        } else if (!Files.isDirectory(at)) {
            return List.of();
        }
        try (var found = Files.walk(at)) {
            return found.filter(path -> Files.isRegularFile(path)).sorted().toList();
        }
    }

    /** The checkpoint-side path a live file is copied to. */
    private static Path target(Path folder, Source source, Path live) {
        // Relativizing against the source's live root keeps subfolders: the live
        // galleries/sub/a.yml maps to world/galleries/sub/a.yml inside the checkpoint folder, and
        // a single-file source maps straight onto folder/inside.
        return folder.resolve(source.inside()).resolve(source.live().relativize(live).toString());
    }

    /** The live counterpart of a checkpoint-side path. */
    private static Path live(Path folder, Source source, Path kept) {
        // The inverse of target: a path under folder/inside is made relative to it and resolved
        // against the source's live root.
        return source.live().resolve(folder.resolve(source.inside()).relativize(kept).toString());
    }

    /** Deletes a tree, bottom-up; a missing folder is nothing to delete. */
    private static void delete(Path folder) throws IOException {
        if (Files.notExists(folder)) {
            return;
        }
        try (var found = Files.walk(folder)) {
            // In reverse order a folder's contents sort before the folder itself, so each folder
            // is empty by the time it is deleted.
            for (Path path : found.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }
}
