/**
 * Applies JSpecify null-marking to this package, so unannotated type uses default to non-null.
 */
@NullMarked
package com.syletia.seasons.integrations.bluemap;

import org.jspecify.annotations.NullMarked;
