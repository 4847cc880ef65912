/**
 * Treats every unannotated type in this guard package as non-null.
 */
@NullMarked
package com.syletia.seasons.core.guard;

import org.jspecify.annotations.NullMarked;
