/**
 * Makes types in this package non-null unless annotated otherwise.
 */
@NullMarked
package com.syletia.seasons.core.event;

import org.jspecify.annotations.NullMarked;
