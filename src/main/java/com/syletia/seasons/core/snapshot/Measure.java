/*
 * Turns user-written measure specs into Measure records, each a kind plus the statistic key to
 * read, and turns this, all or a season number into a Span. parse strips and lowercases the spec,
 * then tries general names, built-in counts and per-player kinds, then minecraft: and typed
 * kind:id specs, and returns empty for anything else. covers decides whether a parsed measure can
 * be computed for a span. typedKind and typedKey split the stat stored for typed measures.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.core.port.Statistics;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/// A parsed measure: its spec id, its kind and the statistic key it reads.
public record Measure(String id, Kind kind, String stat) {

    /**
     * The kind decides what stat holds: the spec itself, a seasons: key, a kind:id pair, or an
     * empty string for per-player kinds.
     */
    public enum Kind {
        /// A general statistic or a `minecraft:` key; `stat` is the spec itself.
        GENERAL,
        /// A built-in count; `stat` is its `seasons:` key.
        COUNT,
        /// A statistic of one of `Statistics.TYPED_KINDS`: `stat` is `"<kind>:<id>"` with a
        /// namespaced id.
        TYPED,
        /// Firsts per player.
        FIRSTS,
        /// Awards per player.
        AWARDS,
        /// Advancements per player; not available for a single past season.
        ADVANCEMENTS,
        /// Players; not available for a single past season.
        PLAYERS
    }

    /// Which seasons a measure aggregates over.
    public sealed interface Span permits Span.This, Span.All, Span.Past {

        /// The live season.
        record This() implements Span {}

        /// Every season.
        record All() implements Span {}

        /// One numbered season.
        record Past(int season) implements Span {}

        /// Parses `this`, `all`, or a season number (blank means `this`).
        static Optional<Span> of(String text) {
            // Stripping and lowercasing let " ALL " match all; a blank string maps to This.
            Optional<Span> span = switch (text.strip().toLowerCase(Locale.ROOT)) {
                case "", "this" -> Optional.of(new This());
                case "all" -> Optional.of(new All());
                default -> {
                    try {
                        // "3" gives Past(3), while "0" or "-2" give empty because seasons start at
                        // 1. Integer.parseInt also accepts "+4" as 4.
                        int season = Integer.parseInt(text.strip().toLowerCase(Locale.ROOT));
                        yield season >= 1 ? Optional.of(new Past(season)) : Optional.empty();
                    } catch (NumberFormatException ignored) {
                        yield Optional.empty();
                    }
                }
            };
            return span;
        }

        /// The spec id form (`this`/`all`/the number).
        default String id() {
            // For valid spans this is the inverse of of: Past(7) gives "7", which of parses back
            // to Past(7).
            return switch (this) {
                case This t -> "this";
                case All a -> "all";
                case Past p -> Integer.toString(p.season());
            };
        }
    }

    /// The built-in general-statistic names, as written on a measure spec.
    private static final List<String> GENERAL_NAMES = List.of(
            "play-time", "deaths", "travelled", "distance", "mob-kills");

    /// Parses one measure spec into a measure, or empty if unrecognised. `minecraft:` keys
    /// and typed `<kind>:<id>` specs are accepted too.
    public static Optional<Measure> parse(String text) {
        // The stripped, lowercased spec becomes the id, so "Deaths " yields id and stat "deaths".
        String t = text.strip().toLowerCase(Locale.ROOT);
        if (GENERAL_NAMES.contains(t))
            return Optional.of(new Measure(t, Kind.GENERAL, t));
        switch (t) {
            case "diamonds":
                return Optional.of(new Measure(t, Kind.COUNT, "seasons:diamonds_mined"));
            case "debris":
                return Optional.of(new Measure(t, Kind.COUNT, "seasons:ancient_debris_mined"));
            case "blocks-placed":
                return Optional.of(new Measure(t, Kind.COUNT, "seasons:blocks_placed"));
            case "blocks-mined":
                return Optional.of(new Measure(t, Kind.COUNT, "seasons:blocks_mined"));
            case "firsts":
                // Per-player kinds read no statistic, so their stat is empty; typedKind and
                // typedKey apply only to TYPED measures.
                return Optional.of(new Measure(t, Kind.FIRSTS, ""));
            case "awards":
                return Optional.of(new Measure(t, Kind.AWARDS, ""));
            case "advancements":
                return Optional.of(new Measure(t, Kind.ADVANCEMENTS, ""));
            case "players":
                return Optional.of(new Measure(t, Kind.PLAYERS, ""));
            default:
                break;
        }
        // Namespaced specs: `minecraft:<key>`, or `<typed kind>:[namespace:]<id>` where a bare
        // id gets the `minecraft` namespace.
        int colon = t.indexOf(':');
        // Only the first colon splits, so "a:b:c" gives kind a and key b:c. A leading colon, as in
        // ":stone", has an empty kind and is rejected.
        if (colon > 0) {
            String kind = t.substring(0, colon);
            String key = t.substring(colon + 1);
            // A minecraft: spec is a general statistic stored as the full spec. Its key may
            // contain only lowercase letters, digits and _ . / - characters.
            if (kind.equals("minecraft"))
                return key.matches("[a-z0-9_./-]+")
                        ? Optional.of(new Measure(t, Kind.GENERAL, t)) : Optional.empty();
            // A bare key gets the minecraft namespace: for a typed kind K, "K:stone" is stored as
            // "K:minecraft:stone", while "K:mod:gem" keeps its own namespace. The pattern allows
            // at most one namespace colon.
            if (Statistics.TYPED_KINDS.contains(kind) && key.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+"))
                return Optional.of(new Measure(t, Kind.TYPED, kind + ":"
                        + (key.contains(":") ? key : "minecraft:" + key)));
        }
        return Optional.empty();
    }

    /// Whether this measure is available for the span; typed, advancement and player
    /// measures are not available for a single past season.
    public boolean covers(Span span) {
        // Only a Past span restricts anything: This and All cover every kind, while a Past span
        // excludes TYPED, ADVANCEMENTS and PLAYERS.
        return !(span instanceof Span.Past) || (kind != Kind.TYPED && kind != Kind.ADVANCEMENTS
                && kind != Kind.PLAYERS);
    }

    /// The {@code <kind>} half of a {@link Kind#TYPED} column's stored {@code "<kind>:<id>"} here.
    public String typedKind() {
        // Cuts at the first colon, which ends the kind, so "K:minecraft:stone" gives K. An empty
        // stat has no colon, so substring would throw; call this only on TYPED measures.
        return stat.substring(0, stat.indexOf(':'));
    }

    /// The {@code <id>} half of a {@link Kind#TYPED} column's stored {@code "<kind>:<id>"} here.
    public String typedKey() {
        // Returns everything after the first colon, namespace included, so "K:minecraft:stone"
        // gives "minecraft:stone".
        return stat.substring(stat.indexOf(':') + 1);
    }
}
