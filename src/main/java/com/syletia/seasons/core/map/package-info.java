/**
 * Under JSpecify, type uses in the map package that carry no annotation are non-null by default.
 */
@NullMarked
package com.syletia.seasons.core.map;

import org.jspecify.annotations.NullMarked;
