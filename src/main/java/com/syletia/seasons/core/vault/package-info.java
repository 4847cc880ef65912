/**
 * Null-marks this package, so unannotated types here are non-null.
 */
@NullMarked
package com.syletia.seasons.core.vault;

import org.jspecify.annotations.NullMarked;
