/**
 * Makes types in this package non-null unless they are annotated otherwise.
 */
@NullMarked
package com.syletia.seasons.core.pet;

import org.jspecify.annotations.NullMarked;
