/**
 * Makes types in the setup package non-null by default under JSpecify.
 */
@NullMarked
package com.syletia.seasons.core.setup;

import org.jspecify.annotations.NullMarked;
