/**
 * Treats every type use in the event package as non-null unless it is annotated nullable.
 */
@NullMarked
package com.syletia.seasons.api.event;

import org.jspecify.annotations.NullMarked;
