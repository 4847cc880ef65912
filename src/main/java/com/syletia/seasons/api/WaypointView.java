package com.syletia.seasons.api;

/**
 * One waypoint in a marker set.
 */
public record WaypointView(String set, String name, String dimension, int x, int y, int z) {}
