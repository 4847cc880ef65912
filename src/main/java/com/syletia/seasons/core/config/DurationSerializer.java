package com.syletia.seasons.core.config;

import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;
import com.syletia.seasons.lib.configurate.serialize.TypeSerializer;

import java.lang.reflect.Type;
import java.time.Duration;

import org.jspecify.annotations.Nullable;

/** Reads and writes durations in the shorthand of {@link Durations}: {@code 7d}, {@code 1h30m}, {@code 0}. */
final class DurationSerializer implements TypeSerializer<Duration> {

  static final DurationSerializer INSTANCE = new DurationSerializer();

  @Override
  public Duration deserialize(Type type, ConfigurationNode node) throws SerializationException {
    String raw = node.getString();
    try {
      return Durations.parse(raw == null ? "" : raw);
    } catch (IllegalArgumentException e) {
      throw new SerializationException(type, e.getMessage());
    }
  }

  @Override
  public void serialize(Type type, @Nullable Duration item, ConfigurationNode node) throws SerializationException {
    node.raw(item == null ? null : Durations.format(item));
  }
}
