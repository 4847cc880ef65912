/**
 * Marks every type in this package as non-null unless annotated otherwise.
 */
@NullMarked
package com.syletia.seasons.core.picker;

import org.jspecify.annotations.NullMarked;
