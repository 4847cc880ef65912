/**
 * Every type use in this package is non-null unless annotated as nullable.
 */
@NullMarked
package com.syletia.seasons.core.curate;

import org.jspecify.annotations.NullMarked;
