/**
 * Treats every type in this package as non-null unless it is annotated otherwise.
 */
@NullMarked
package com.syletia.seasons.core.audit;

import org.jspecify.annotations.NullMarked;
