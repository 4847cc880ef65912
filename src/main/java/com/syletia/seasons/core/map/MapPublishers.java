/*
 * Passes every MapPublisher call on to a fixed list of publishers in list order, and merges their
 * names and statuses into one. of chooses the simplest form for the list size, so a caller gets
 * NONE, the lone map itself, or this wrapper. The wrapper keeps no state beyond the list.
 */
package com.syletia.seasons.core.map;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The maps, where there are more than one: every call is passed on to each of them.
 */
public final class MapPublishers implements MapPublisher {

    private final List<MapPublisher> maps;

    private MapPublishers(List<MapPublisher> maps) {
        // The list is copied, so later changes to the caller's list do not change which maps
        // receive calls.
        this.maps = List.copyOf(maps);
    }

    /**
     * One publisher for all the given maps: {@code NONE} when there are none, the map itself
     * when there is one, and a publisher over all of them otherwise.
     */
    public static MapPublisher of(List<MapPublisher> maps) {
        return switch (maps.size()) {
            case 0 -> NONE;
            // The lone map is returned unwrapped, so its own name and status are reported
            // unchanged.
            case 1 -> maps.getFirst();
            default -> new MapPublishers(maps);
        };
    }

    @Override
    public void publish(MapModel model) {
        // Calls run one after another; if a map throws, the maps after it are not reached for that
        // call, and the same holds for the other methods and close.
        maps.forEach(map -> map.publish(model));
    }

    @Override
    public void picker(Optional<PickerLayer> layer) {
        maps.forEach(map -> map.picker(layer));
    }

    @Override
    public void addon(Optional<String> dashboardOrigin) {
        maps.forEach(map -> map.addon(dashboardOrigin));
    }

    @Override
    public void redraw(String dimension, List<MapPublisher.Bounds> areas) {
        maps.forEach(map -> map.redraw(dimension, areas));
    }

    @Override
    public String name() {
        // Names are joined with ", ", so two maps named a and b report "a, b".
        return maps.stream().map(MapPublisher::name).collect(Collectors.joining(", "));
    }

    @Override
    public Status status() {
        // Published if any map is, summing markers and maps; otherwise waiting if any map is.
        int markers = 0;
        int shown = 0;
        boolean waiting = false;
        for (var map : maps) {
            switch (map.status()) {
                case Status.Published p -> {
                    markers += p.markers();
                    shown += p.maps();
                }
                case Status.Waiting ignored -> waiting = true;
                case Status.NotInstalled ignored -> {}
            }
        }
        // Published(10, 2) with Waiting gives Published(10, 2); Waiting with NotInstalled gives
        // Waiting; only NotInstalled results give NotInstalled. A Published with zero maps adds
        // its markers but cannot on its own make the result Published.
        return shown > 0 ? new Status.Published(markers, shown)
                : waiting ? new Status.Waiting() : new Status.NotInstalled();
    }

    @Override
    public void close() {
        maps.forEach(MapPublisher::close);
    }
}
