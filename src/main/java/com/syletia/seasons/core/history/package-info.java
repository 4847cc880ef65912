/**
 * Makes every type in this package non-null unless marked nullable.
 */
@NullMarked
package com.syletia.seasons.core.history;

import org.jspecify.annotations.NullMarked;
