/**
 * Marks every type in this package as non-null unless annotated nullable.
 */
@NullMarked
package com.syletia.seasons.core.store.nbt;

import org.jspecify.annotations.NullMarked;
