/*
 * Draws Seasons shapes as Pl3xMap layers, one SimpleLayer per shape layer in each Pl3xMap world,
 * and records in drawn the layer keys it registered per world. draw first clears everything
 * recorded, then groups the shapes, registers the layers and records their keys. shown checks that
 * those keys are still registered, and clear unregisters them. All three run on the thread that
 * FlatPublisher owns.
 */
package com.syletia.seasons.integrations.pl3xmap;

import com.syletia.seasons.core.map.FlatMap;
import com.syletia.seasons.integrations.flat.FlatPublisher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.pl3x.map.core.Pl3xMap;
import net.pl3x.map.core.markers.Point;
import net.pl3x.map.core.markers.layer.SimpleLayer;
import net.pl3x.map.core.markers.marker.Marker;
import net.pl3x.map.core.markers.marker.Polyline;
import net.pl3x.map.core.markers.option.Options;
import net.pl3x.map.core.world.World;

/**
 * Pl3xMap markers. The loop that draws them lives in {@link FlatPublisher}; only what names a Pl3xMap world and
 * builds a marker belongs here.
 */
public final class Pl3xMapPublisher extends FlatPublisher {

    /**
     * Maps a dimension to the name of its Pl3xMap world, or empty when there is none.
     */
    private final Function<String, Optional<String>> worlds;

    /** What we registered: layer keys per world name. */
    private final Map<String, Set<String>> drawn = new HashMap<>();

    /**
     * @param worlds maps a dimension to its Pl3xMap world name
     */
    public Pl3xMapPublisher(Function<String, Optional<String>> worlds) {
        super("Pl3xMap");
        this.worlds = worlds;
    }

    @Override
    public String name() {
        return "Pl3xMap";
    }

    @Override
    protected int draw(List<FlatMap.Shape> shapes) {
        // Take down what we are about to replace rather than measuring a diff: a world whose layer now has no shapes
        // must come down too, and the shapes say nothing about the containers that held them.
        clear();

        Map<String, Map<String, SimpleLayer>> layers = new HashMap<>();
        for (FlatMap.Shape shape : shapes) {
            // A shape is skipped when its dimension maps to no world name or that name is not in
            // Pl3xMap's world registry. A snapshot lying entirely in such dimensions draws nothing
            // and returns 0.
            Optional<World> world = worlds.apply(shape.dimension()).flatMap(Pl3xMapPublisher::world);
            if (world.isEmpty()) {
                continue;
            }

            String key = key(shape.layer());
            // The first shape with a given layer key in a world creates that layer and supplies
            // its label. Later shapes only add markers to it.
            SimpleLayer layer = layers
                    .computeIfAbsent(world.get().getName(), name -> new HashMap<>())
                    .computeIfAbsent(key, k -> new SimpleLayer(k, shape::layerLabel));
            // Marker keys join the layer key and the id key: layer "Frost Zone" with id "a1" gives
            // seasons_frost_zone_seasons_a1.
            layer.addMarker(marker(key + "_" + key(shape.id()), shape));
        }

        for (Map.Entry<String, Map<String, SimpleLayer>> world : layers.entrySet()) {
            // If the world has left the registry since grouping, orElseThrow's exception reaches
            // drawNow, which records Waiting.
            World mapWorld = world(world.getKey()).orElseThrow();
            Set<String> keys = new HashSet<>();
            for (Map.Entry<String, SimpleLayer> layer : world.getValue().entrySet()) {
                // Replace any layer already registered under the same key.
                if (mapWorld.getLayerRegistry().has(layer.getKey())) {
                    mapWorld.getLayerRegistry().unregister(layer.getKey());
                }
                // Each layer gets a toggle in the map's controls and starts visible. The update
                // interval of 15 is passed to Pl3xMap as is.
                layer.getValue().setShowControls(true).setDefaultHidden(false)
                        .setUpdateInterval(15);
                mapWorld.getLayerRegistry().register(layer.getKey(), layer.getValue());
                keys.add(layer.getKey());
            }
            // Only worlds that received a layer are recorded, so shown and clear look nowhere
            // else.
            drawn.put(world.getKey(), keys);
        }

        // The count is of worlds, not of layers or shapes: shapes spread over two mapped worlds
        // return 2 however many layers they fill.
        return layers.size();
    }

    @Override
    protected boolean shown() {
        // A recorded world missing from Pl3xMap, or any recorded key no longer registered, counts
        // as not shown.
        for (Map.Entry<String, Set<String>> world : drawn.entrySet()) {
            Optional<World> mapWorld = world(world.getKey());
            if (mapWorld.isEmpty()
                    || !world.getValue().stream().allMatch(mapWorld.get().getLayerRegistry()::has)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void clear() {
        for (Map.Entry<String, Set<String>> world : drawn.entrySet()) {
            // Worlds no longer in Pl3xMap are skipped, and keys already gone are not unregistered.
            // The record is emptied either way.
            world(world.getKey()).ifPresent(w -> {
                for (String key : world.getValue()) {
                    if (w.getLayerRegistry().has(key)) {
                        w.getLayerRegistry().unregister(key);
                    }
                }
            });
        }
        drawn.clear();
    }

    private static Optional<World> world(String name) {
        return Optional.ofNullable(Pl3xMap.api().getWorldRegistry().get(name));
    }

    /**
     * @param key the marker's key, unique within its layer
     * @param shape the shape to draw
     * @return its marker
     */
    private static Marker<?> marker(String key, FlatMap.Shape shape) {
        // Alpha sits in the top byte. For example, rgb 0x3366CC gives a stroke of 0xFF3366CC,
        // fully opaque, and a fill of 0x263366CC, about 15% opaque. This relies on rgb using only
        // the low 24 bits.
        int argb = 0xFF000000 | shape.rgb();
        int fill = 0x26000000 | shape.rgb();
        Options.Builder options = Options.builder()
                .strokeColor(argb)
                .strokeWeight(2)
                .fillColor(fill);
        // An empty label leaves the marker without a tooltip. Any other label is escaped first,
        // because the tooltip is shown as HTML.
        if (!shape.label().isEmpty()) {
            options.tooltipContent(escape(shape.label()));
        }

        Marker<?> marker;
        if (shape.point().isPresent()) {
            FlatMap.Corner at = shape.point().get();
            // A point becomes a circle of radius 3 centred on its x and z.
            marker = Marker.circle(key, at.x(), at.z(), 3);
            // A point is filled more opaquely than a region.
            options.fillColor(0xCC000000 | shape.rgb());
        } else {
            // The outer ring first, then one ring per hole.
            List<Polyline> outline = new ArrayList<>();
            // Ring keys extend the marker key: key_o for the outline, then key_h0, key_h1 and so
            // on for the holes in list order.
            outline.add(Polyline.of(key + "_o", points(shape.outline())));
            int hole = 0;
            for (List<FlatMap.Corner> island : shape.holes()) {
                outline.add(Polyline.of(key + "_h" + hole++, points(island)));
            }
            marker = Marker.polygon(key, outline);
        }

        return marker.setOptions(options.build());
    }

    /**
     * @param corners the corners
     * @return the corners as map points
     */
    private static List<Point> points(List<FlatMap.Corner> corners) {
        return corners.stream().map(corner -> Point.of(corner.x(), corner.z())).toList();
    }

    /**
     * @param id an id
     * @return {@code id} as a key the map will accept
     */
    static String key(String id) {
        // Lowercases the id and replaces anything outside a-z, 0-9, underscore and hyphen with an
        // underscore, so "Snow Cap!" becomes seasons_snow_cap_.
        return "seasons_" + id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }
}
