/**
 * Declares this package's type usages non-null by default through JSpecify.
 */
@NullMarked
package com.syletia.seasons.core.store;

import org.jspecify.annotations.NullMarked;
