/**
 * Makes unannotated types in this package non-null, per JSpecify's rules.
 */
@NullMarked
package com.syletia.seasons.core.usage;

import org.jspecify.annotations.NullMarked;
