/**
 * Applies JSpecify null-marking to this package, so unannotated type usages here default to
 * non-null.
 */
@NullMarked
package com.syletia.seasons.paper;

import org.jspecify.annotations.NullMarked;
