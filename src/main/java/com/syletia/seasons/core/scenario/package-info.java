/**
 * Types in this package are non-null unless marked Nullable, under JSpecify.
 */
@NullMarked
package com.syletia.seasons.core.scenario;

import org.jspecify.annotations.NullMarked;
