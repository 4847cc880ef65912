/**
 * Treats every type use in this package as non-null unless annotated otherwise.
 */
@NullMarked
package com.syletia.seasons.core.snapshot;

import org.jspecify.annotations.NullMarked;
