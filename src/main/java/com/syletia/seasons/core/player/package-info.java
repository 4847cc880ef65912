/**
 * Treats unannotated types in this package as non-null by default, per JSpecify.
 */
@NullMarked
package com.syletia.seasons.core.player;

import org.jspecify.annotations.NullMarked;
