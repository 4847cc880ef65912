/*
 * Turns a zone's dimension and shape into one text code that can be copied and pasted, and reads
 * such a code back. Writing builds a YAML node in flow style, deflates its UTF-8 bytes, encodes
 * them as base64url without padding and appends a CRC32 of the compressed bytes. Reading checks
 * the prefix, the number of parts and the checksum before inflating. The inflated text is capped
 * in size, the dimension must be namespaced, and any failure becomes an empty result instead of an
 * exception.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.lib.configurate.ConfigurateException;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.yaml.NodeStyle;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * A zone's dimension and shape as a pasteable code:
 * {@code SZ1.<base64url of deflated YAML>.<crc32>}.
 */
public final class ZoneCode {
  private static final String VERSION = "SZ1";
  /**
   * Upper limit, in bytes, on the inflated YAML text accepted when reading.
   */
  private static final int MAX_BYTES = 16 * 1024;

  private ZoneCode() {}

  /** The decoded shape a code carries. */
  public record Contents(String dimension, ZoneShape shape) {}

  /** {@code shape} as a code. */
  public static String write(String dimension, ZoneShape shape) {
    try {
      // The node is built in memory and only then saved to a string writer, so no file is ever
      // touched.
      ConfigurationNode node = YamlConfigurationLoader.builder().build().createNode();
      node.node("dimension").set(dimension);
      ZoneFiles.writeShape(node.node("shape"), shape);
      StringWriter out = new StringWriter();
      YamlConfigurationLoader.builder()
          .nodeStyle(NodeStyle.FLOW)
          .sink(() -> new BufferedWriter(out))
          .build()
          .save(node);
      // The checksum covers the compressed bytes, so a damaged code is rejected before any
      // inflating happens.
      byte[] data = deflate(out.toString().getBytes(StandardCharsets.UTF_8));
      return VERSION + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(data) + "."
          + check(data);
    } catch (ConfigurateException e) {
      throw new IllegalStateException("A shape can't be written", e);
    }
  }

  /** The contents of {@code code}, or empty if it is malformed or fails its check. */
  public static Optional<Contents> read(String code) {
    // The limit of -1 keeps empty trailing parts. "SZ1.abc." therefore splits into three parts and
    // fails the checksum, instead of splitting into two.
    String[] parts = code.strip().split("\\.", -1);
    if (parts.length != 3 || !parts[0].equals(VERSION)) return Optional.empty();
    try {
      byte[] data = Base64.getUrlDecoder().decode(parts[1]);
      // The check is compared in lower case, so a checksum typed in capitals is still accepted.
      if (!check(data).equals(parts[2].toLowerCase(Locale.ROOT))) return Optional.empty();
      String text = new String(inflate(data), StandardCharsets.UTF_8);
      ConfigurationNode node =
          YamlConfigurationLoader.builder()
              .source(() -> new BufferedReader(new StringReader(text)))
              .build()
              .load();
      // Only a namespaced dimension id is accepted.
      String dimension = node.node("dimension").getString("");
      if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return Optional.empty();
      return Optional.of(new Contents(dimension, ZoneFiles.readShape(node.node("shape"))));
    } catch (IllegalArgumentException | DataFormatException | IOException | ZoneFiles.Invalid e) {
      return Optional.empty();
    }
  }

  private static String check(byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    // Always eight hex digits, zero-padded, so the value can be compared as a string.
    return String.format(Locale.ROOT, "%08x", crc.getValue());
  }

  private static byte[] deflate(byte[] text) {
    try (Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION)) {
      deflater.setInput(text);
      deflater.finish();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      while (!deflater.finished()) {
        // Deflates in 1 KiB chunks until all of the finished input has been written.
        out.write(buffer, 0, deflater.deflate(buffer));
      }
      return out.toByteArray();
    }
  }

  private static byte[] inflate(byte[] data) throws DataFormatException {
    try (Inflater inflater = new Inflater()) {
      inflater.setInput(data);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      while (!inflater.finished()) {
        int read = inflater.inflate(buffer);
        // Zero bytes before the stream is finished means the input ran out, or a preset dictionary
        // was asked for. Either way the code is treated as cut short.
        if (read == 0) throw new DataFormatException("cut short");
        out.write(buffer, 0, read);
        // The size is checked after every chunk, so reading stops no more than one buffer past the
        // limit.
        if (out.size() > MAX_BYTES) throw new DataFormatException("too long");
      }
      return out.toByteArray();
    }
  }
}
