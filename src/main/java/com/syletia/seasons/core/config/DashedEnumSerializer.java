/*
 * Converts configuration text to enum constants and back for any enum type. The check `handles`
 * picks the types this serializer covers, and the shared, stateless `INSTANCE` does the
 * conversion. `deserialize` erases the type to its enum class and scans its constants in
 * declaration order. `serialize` writes the dashed form, which `deserialize` reads back to the
 * same constant.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;
import com.syletia.seasons.lib.configurate.serialize.TypeSerializer;
import com.syletia.seasons.lib.geantyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * Reads enums the way operators write them: {@code day-night}, {@code diamond-tools}.
 * Matching is dash-for-underscore and case-insensitive. A value that matches nothing throws,
 * listing the accepted values. Enums are written back lower-case with dashes.
 */
final class DashedEnumSerializer implements TypeSerializer<Enum<?>> {

  static final DashedEnumSerializer INSTANCE = new DashedEnumSerializer();

  static boolean handles(Type type) {
    return GenericTypeReflector.erase(type).isEnum();
  }

  @Override
  public Enum<?> deserialize(Type type, ConfigurationNode node) throws SerializationException {
    Object[] constants = GenericTypeReflector.erase(type).getEnumConstants();
    String raw = node.getString();
    if (raw != null) {
      // Trimming happens before the dash swap, so " day-night " becomes "day_night" and matches
      // DAY_NIGHT.
      String wanted = raw.trim().replace('-', '_');
      for (Object constant : constants) {
        if (((Enum<?>) constant).name().equalsIgnoreCase(wanted)) {
          return (Enum<?>) constant;
        }
      }
    }
    // This is also reached when the node holds no string, in which case the message shows 'null'.
    throw new SerializationException(type, "'" + raw + "' is not one of: "
        + Arrays.stream(constants).map(c -> dashed((Enum<?>) c))
            .collect(Collectors.joining(", ")));
  }

  @Override
  public void serialize(Type type, @Nullable Enum<?> item, ConfigurationNode node) throws SerializationException {
    // A null item stores a null raw value rather than a string.
    node.raw(item == null ? null : dashed(item));
  }

  private static String dashed(Enum<?> constant) {
    return constant.name().toLowerCase(Locale.ROOT).replace('_', '-');
  }
}
