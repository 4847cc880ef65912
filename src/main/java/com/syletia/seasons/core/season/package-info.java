/**
 * Makes every type use in this package non-null unless explicitly marked nullable.
 */
@NullMarked
package com.syletia.seasons.core.season;

import org.jspecify.annotations.NullMarked;
