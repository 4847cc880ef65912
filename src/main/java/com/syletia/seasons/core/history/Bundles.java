/*
 * Packs data files into a zip bundle and checks such bundles later. The bundle carries a manifest
 * giving each file's path, size and SHA-256. write gathers relative paths through collect and add,
 * sorts them, and streams each file under files/ into a temporary .part zip. It adds manifest.json
 * last, then moves the zip over the target. verify reads the manifest back and reports entries
 * that are missing, altered or unlisted, and named resolves a given bundle name inside an exports
 * directory.
 */
package com.syletia.seasons.core.history;

import com.syletia.seasons.lib.gson.GsonBuilder;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class Bundles {
  public static final int FORMAT_VERSION = 1;

  public static final String MANIFEST = "manifest.json";

  private static final String FILES = "files/";

  /**
   * Paths relative to root that every single-season bundle carries, besides that season's own
   * archive, summary and season file.
   */
  private static final List<String> SHARED = List.of(
      "data/players", "data/vaults",
      "data/season.json", "data/roster.json",
      "hall.yml", "museum.yml", "links.yml");

  /**
   * Allows only letters, digits, dot, underscore and dash before .zip, so a name can hold no path
   * separator.
   */
  private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+\\.zip");

  private Bundles() {}

  public record Written(Path file, int files, long bytes) {}

  /**
   * An empty season bundles everything under root. Otherwise the bundle gets SHARED, the files for
   * season n, and every gallery whose mapped number equals n.
   */
  public static Written write(Path root, Path out, OptionalInt season,
      Map<String, Integer> galleries, String version, Instant now) throws IOException {
    List<String> files = new ArrayList<>();
    if (season.isEmpty()) {
      collect(root, root, files);
    } else {
      int n = season.getAsInt();
      for (String shared : SHARED) collect(root, root.resolve(shared), files);
      collect(root, root.resolve("data/archives/s" + n), files);
      collect(root, root.resolve("data/summaries/s" + n + ".json"), files);
      collect(root, root.resolve("seasons/" + n + ".yml"), files);
      galleries.forEach((gallery, size) -> {
        if (size == n) try {
          collect(root, root.resolve(gallery), files);
        } catch (IOException ex) {
          // A forEach lambda can't throw checked exceptions, so the IOException travels wrapped.
          throw new UncheckedIOException(ex);
        }
      });
    }
    // Sorting gives the zip and the manifest an order that doesn't depend on directory walk order.
    files.sort(null);
    Files.createDirectories(out.getParent());
    // Because the zip is written to a sibling .part file and moved at the end, out holds either
    // the previous file or a complete bundle. add skips .part paths, so a partial bundle under
    // root is never packed.
    Path temp = out.resolveSibling(out.getFileName() + ".part");
    JsonArray listed = new JsonArray();
    try (OutputStream file = Files.newOutputStream(temp);
         ZipOutputStream zip = new ZipOutputStream(file)) {
      for (String path : files) {
        byte[] data = Files.readAllBytes(root.resolve(path));
        zip.putNextEntry(new ZipEntry(FILES + path));
        zip.write(data);
        zip.closeEntry();
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.addProperty("size", data.length);
        entry.addProperty("sha256", sha256(data));
        listed.add(entry);
      }
      JsonObject manifest = new JsonObject();
      manifest.addProperty("format", "seasons-bundle");
      manifest.addProperty("format-version", FORMAT_VERSION);
      manifest.addProperty("seasons-version", version);
      manifest.addProperty("created", now.toString());
      if (season.isPresent()) manifest.addProperty("season", season.getAsInt());
      else manifest.addProperty("season", "all");
      manifest.add("files", listed);
      zip.putNextEntry(new ZipEntry(MANIFEST));
      zip.write(new GsonBuilder().setPrettyPrinting().create().toJson(manifest)
          .getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    } catch (UncheckedIOException e) {
      Files.deleteIfExists(temp);
      throw e.getCause();
    }
    Files.move(temp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    // bytes is the finished zip's size on disk, not the sum of the packed files.
    return new Written(out, files.size(), Files.size(out));
  }

  public record Check(int files, List<String> problems) {
    public boolean whole() {
      return problems.isEmpty();
    }
  }

  /**
   * Problems are collected rather than thrown. A missing manifest or a wrong format returns at
   * once with zero files. Missing entries, changed hashes and unlisted extras are reported
   * together, and whole() is true only when there are none.
   */
  public static Check verify(Path bundle) throws IOException {
    List<String> problems = new ArrayList<>();
    try (ZipFile zip = new ZipFile(bundle.toFile())) {
      ZipEntry manifestEntry = zip.getEntry(MANIFEST);
      if (manifestEntry == null) return new Check(0, List.of("no " + MANIFEST));
      JsonObject manifest;
      try (InputStream in = zip.getInputStream(manifestEntry)) {
        manifest = JsonParser.parseString(
            new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
      }
      if (!"seasons-bundle".equals(string(manifest, "format"))) {
        return new Check(0, List.of("not a Seasons bundle"));
      }
      Map<String, String> listed = new LinkedHashMap<>();
      // A path listed twice keeps only its later hash, since the map holds one entry per path.
      for (JsonElement e : manifest.getAsJsonArray("files")) {
        JsonObject o = e.getAsJsonObject();
        listed.put(o.get("path").getAsString(), o.get("sha256").getAsString());
      }
      for (Map.Entry<String, String> file : listed.entrySet()) {
        ZipEntry entry = zip.getEntry(FILES + file.getKey());
        if (entry == null) {
          problems.add(file.getKey() + " is missing");
          continue;
        }
        try (InputStream in = zip.getInputStream(entry)) {
          if (!sha256(in.readAllBytes()).equals(file.getValue())) {
            problems.add(file.getKey() + " has changed");
          }
        }
      }
      // Reports entries under files/ that the manifest doesn't list, skipping directory entries
      // that end in /.
      zip.stream().map(ZipEntry::getName)
          .filter(n -> n.startsWith(FILES) && !n.endsWith("/"))
          .map(n -> n.substring(FILES.length()))
          .filter(n -> !listed.containsKey(n))
          .forEach(n -> problems.add(n + " isn't in the manifest"));
      return new Check(listed.size(), problems);
    } catch (ZipException | IllegalStateException e) {
      return new Check(0, List.of("not a readable zip: " + e.getMessage()));
    }
  }

  /**
   * Appends .zip when it is absent, so "s3" looks for s3.zip. Returns empty for a name that fails
   * SAFE_NAME or doesn't point to an existing regular file.
   */
  public static Optional<Path> named(Path exports, String name) {
    String file = name.endsWith(".zip") ? name : name + ".zip";
    if (!SAFE_NAME.matcher(file).matches()) return Optional.empty();
    Path path = exports.resolve(file);
    return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
  }

  /**
   * A regular file is added directly and a directory is walked recursively for its regular files.
   * Anything else, including a missing path, adds nothing.
   */
  private static void collect(Path root, Path from, List<String> into) throws IOException {
    if (Files.isRegularFile(from)) {
      add(root, from, into);
      return;
    }
    if (!Files.isDirectory(from)) return;
    try (Stream<Path> walk = Files.walk(from)) {
      for (Path p : (Iterable<Path>) walk::iterator) {
        if (Files.isRegularFile(p)) add(root, p, into);
      }
    }
  }

  private static void add(Path root, Path file, List<String> into) {
    // Separators become / so manifest paths and zip entry names match across platforms. A path
    // reached twice, such as a shared file that also sits inside a gallery, is added only once.
    String relative = root.relativize(file).toString().replace('\\', '/');
    if (relative.startsWith("backups/") || relative.endsWith(".tmp")
        || relative.endsWith(".part")) return;
    if (!into.contains(relative)) into.add(relative);
  }

  private static String string(JsonObject o, String key) {
    JsonElement e = o.get(key);
    // An absent or non-primitive value comes back as an empty string, which fails the format check
    // in verify.
    return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
  }

  /**
   * Lowercase hex of the SHA-256 digest. Every Java platform must provide SHA-256, so the checked
   * exception is rethrown unchecked.
   */
  static String sha256(byte[] data) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
