/*
 * Describes a map that a MapModel can be drawn on. publish sets what the map shows. The default
 * methods take a picker layer, a dashboard origin and areas to redraw, and do nothing unless a
 * publisher overrides them. status reports whether anything is drawn, and close removes everything
 * published. The sealed Status lets callers switch over all three states without a default.
 */
package com.syletia.seasons.core.map;

import java.util.List;
import java.util.Optional;

/**
 * Where a {@link MapModel} is drawn.
 */
public interface MapPublisher extends AutoCloseable {

    /** A publisher that draws nothing and reports no map installed. */
    MapPublisher NONE = new MapPublisher() {
        @Override
        public void publish(MapModel model) {}

        @Override
        public MapPublisher.Status status() {
            // A new NotInstalled is made on each call; records compare by contents, so it equals
            // any other NotInstalled.
            return new MapPublisher.Status.NotInstalled();
        }

        @Override
        public String name() {
            return "none";
        }

        @Override
        public void close() {}
    };

    /** Make the map show this. */
    void publish(MapModel model);

    /**
     * The picker's layer to draw over the map, or {@linkplain Optional#empty() none}.
     *
     * <p>Defaults to a no-op.
     */
    default void picker(Optional<PickerLayer> layer) {}

    /**
     * Tell the publisher the dashboard's origin, or {@link Optional#empty} for none.
     *
     * <p>Defaults to a no-op.
     */
    default void addon(Optional<String> dashboardOrigin) {}

    /**
     * The areas of {@code dimension} to redraw, as block-co-ordinate bounds.
     *
     * <p>Defaults to a no-op.
     */
    default void redraw(String dimension, List<Bounds> areas) {}

    /** A rectangle in blocks. */
    record Bounds(int minX, int minZ, int maxX, int maxZ) {}

    /** Remove everything published. */
    @Override
    void close();

    /** A short name, for reporting which map is drawn. */
    String name();

    /** What the map is showing right now. */
    Status status();

    /** Whether anything is being drawn. */
    sealed interface Status {

        /** No map is installed to draw the model on. */
        record NotInstalled() implements Status {}

        /** A map is installed but not ready yet. */
        record Waiting() implements Status {}

        /**
         * The model is drawn.
         *
         * @param markers how many markers are drawn
         * @param maps    how many maps they are drawn across
         */
        record Published(int markers, int maps) implements Status {}
    }
}
