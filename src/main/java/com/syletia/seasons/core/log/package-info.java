/**
 * Makes types in this logging package non-null by default, under JSpecify rules.
 */
@NullMarked
package com.syletia.seasons.core.log;

import org.jspecify.annotations.NullMarked;
