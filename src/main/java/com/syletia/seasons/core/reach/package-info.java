/**
 * Makes types in this package non-null unless marked otherwise.
 */
@NullMarked
package com.syletia.seasons.core.reach;

import org.jspecify.annotations.NullMarked;
