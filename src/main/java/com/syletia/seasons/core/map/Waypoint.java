package com.syletia.seasons.core.map;

import com.syletia.seasons.core.port.Position;

/**
 * One map marker: a named place and its position, including the dimension.
 */
public record Waypoint(String name, Position at) {
}
