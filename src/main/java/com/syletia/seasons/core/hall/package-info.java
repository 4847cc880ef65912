/**
 * Makes type usages in this package non-null by default unless marked nullable.
 */
@NullMarked
package com.syletia.seasons.core.hall;

import org.jspecify.annotations.NullMarked;
