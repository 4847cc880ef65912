/*
 * Draws flat map shapes onto squaremap as markers, grouped into one layer provider per shape layer
 * in each enabled world, and remembers which layer keys it registered. draw first clears the
 * previous run. It then builds the providers from the shapes and registers each under a sanitised
 * key, replacing any entry already at that key. The drawn map is the shared state: draw fills it,
 * shown checks it against the live layer registries, and clear unregisters every recorded key and
 * empties it. marker and points turn one shape into a circle or a polygon with holes.
 */
package com.syletia.seasons.integrations.squaremap;

import com.syletia.seasons.core.map.FlatMap;
import com.syletia.seasons.integrations.flat.FlatPublisher;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.WorldIdentifier;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/**
 * Publisher that draws shapes as squaremap markers, one layer provider per shape layer. Outlines
 * render as polygons with their holes cut out, labels become hover tooltips, and points become
 * small filled circles.
 *
 * <p>The API is fetched through a {@link Supplier} on each call. Worlds the shapes name but
 * squaremap does not have enabled are skipped.</p>
 */
public final class SquaremapPublisher extends FlatPublisher {

    /**
     * Looked up again on every draw, shown and clear call rather than held, so each call works
     * against whatever instance the supplier returns at that moment.
     */
    private final Supplier<Squaremap> api;
    /**
     * Maps a shape's dimension name to a squaremap world; an empty result makes draw skip the
     * shape.
     */
    private final Function<String, Optional<WorldIdentifier>> worlds;
    /**
     * Layer keys registered by the last draw, per world; clear relies on it to remove exactly
     * those layers and nothing else.
     */
    private final Map<WorldIdentifier, Set<Key>> drawn = new HashMap<>();

    public SquaremapPublisher(
        final Supplier<Squaremap> api, final Function<String, Optional<WorldIdentifier>> worlds) {
        super("squaremap");
        this.api = api;
        this.worlds = worlds;
    }

    @Override
    public String name() {
        return "squaremap";
    }

    @Override
    protected int draw(final List<FlatMap.Shape> shapes) {
        // Unregistering the previous run's layers first means layers that no longer have any
        // shapes disappear instead of lingering from an older draw.
        this.clear();
        final var map = this.api.get();
        // World to shape-layer name to provider; a provider is built the first time a layer name
        // is seen in a world, so that shape's layerLabel becomes the label for the whole layer.
        final Map<WorldIdentifier, Map<String, SimpleLayerProvider>> layers = new HashMap<>();
        for (final var shape : shapes) {
            final var id = this.worlds.apply(shape.dimension());
            // Shapes are dropped when the dimension has no world identifier or squaremap has that
            // world disabled, so they never create an empty provider.
            if (id.isEmpty() || map.getWorldIfEnabled(id.get()).isEmpty()) {
                continue;
            }

            // Marker keys go through the same key() sanitising as layer keys, so a shape id such
            // as "North Zone" becomes "seasons_north_zone".
            layers.computeIfAbsent(id.get(), $ -> new HashMap<>())
                .computeIfAbsent(shape.layer(), $ -> SimpleLayerProvider
                    .builder(shape.layerLabel())
                    .showControls(true)
                    .defaultHidden(false)
                    .build())
                .addMarker(Key.of(key(shape.id())), marker(shape));
        }

        // Second pass registers the finished providers, so each provider already holds all of its
        // markers when it is registered.
        for (final var world : layers.entrySet()) {
            // Worlds were only added to layers after passing the enabled check in the first loop,
            // so this lookup is expected to find the world.
            final var mapWorld = map.getWorldIfEnabled(world.getKey()).orElseThrow();
            final Set<Key> keys = new HashSet<>();
            for (final var layer : world.getValue().entrySet()) {
                final var key = Key.of(key(layer.getKey()));
                // An existing entry at the key is unregistered first, so a layer left behind by
                // another source with the same key is replaced rather than registered a second
                // time.
                if (mapWorld.layerRegistry().hasEntry(key)) {
                    mapWorld.layerRegistry().unregister(key);
                }

                mapWorld.layerRegistry().register(key, layer.getValue());
                keys.add(key);
            }

            // Only worlds that received at least one layer get an entry here, since clear()
            // already emptied the map at the start of draw.
            this.drawn.put(world.getKey(), keys);
        }

        // Counts worlds that were drawn into, not shapes or layers: shapes in two layers of one
        // world give 1.
        return layers.size();
    }

    /**
     * True only if every recorded world is still enabled and still has every recorded layer key;
     * with nothing recorded it returns true.
     */
    @Override
    protected boolean shown() {
        final var map = this.api.get();
        for (final var world : this.drawn.entrySet()) {
            final var mapWorld = map.getWorldIfEnabled(world.getKey());
            if (mapWorld.isEmpty() || !world.getValue().stream().allMatch(mapWorld.get().layerRegistry()::hasEntry)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Worlds that are no longer enabled are skipped, but their keys are still dropped from drawn,
     * so those layers are not tried again.
     */
    @Override
    protected void clear() {
        final var map = this.api.get();
        for (final var world : this.drawn.entrySet()) {
            map.getWorldIfEnabled(world.getKey()).ifPresent(w -> {
                for (final var key : world.getValue()) {
                    if (w.layerRegistry().hasEntry(key)) {
                        w.layerRegistry().unregister(key);
                    }
                }
            });
        }

        this.drawn.clear();
    }

    /**
     * Both circle and polygon markers share one options builder; stroke and fill take the shape's
     * colour, and the fill is faint at 0.15 opacity by default.
     */
    private static Marker marker(final FlatMap.Shape shape) {
        // java.awt.Color's int constructor reads only the low 24 bits as RGB, so any alpha bits in
        // rgb are ignored.
        final var colour = new Color(shape.rgb());
        final var options = MarkerOptions.builder()
            .strokeColor(colour)
            .strokeWeight(2)
            .fillColor(colour)
            .fillOpacity(0.15);
        // An empty label adds no tooltip at all; a non-empty one is passed through escape before
        // it becomes hover text.
        if (!shape.label().isEmpty()) {
            options.hoverTooltip(escape(shape.label()));
        }

        final Marker result;
        if (shape.point().isPresent()) {
            final var at = shape.point().get();
            // Points map x to x and z to z on the flat map, with a fixed radius of 3.0, regardless
            // of any outline the shape carries.
            result = Marker.circle(Point.of(at.x(), at.z()), 3.0);
            // Raising the opacity after the builder was first filled works because the options are
            // only attached to the marker on the return line.
            options.fillOpacity(0.8);
        } else {
            // Each hole becomes its own point list, so the polygon has one outer ring and zero or
            // more inner rings cut out of it.
            final List<List<Point>> holes = new ArrayList<>();
            shape.holes().forEach(hole -> holes.add(points(hole)));
            result = Marker.polygon(points(shape.outline()), holes);
        }

        return result.markerOptions(options);
    }

    /**
     * Keeps corner order, which squaremap uses as the ring's vertex order; the y coordinate is not
     * involved.
     */
    private static List<Point> points(final List<FlatMap.Corner> corners) {
        return corners.stream().map(c -> Point.of(c.x(), c.z())).toList();
    }

    /**
     * Lower-cases with the root locale, then replaces every character outside a-z, 0-9, underscore
     * and hyphen; for example "Spring Zone!" becomes "seasons_spring_zone_". Distinct ids can
     * collapse to the same key.
     */
    static String key(final String id) {
        return "seasons_" + id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

}
