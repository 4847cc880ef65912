/**
 * Unannotated type usages in the core package default to non-null under JSpecify.
 */
@NullMarked
package com.syletia.seasons.core;

import org.jspecify.annotations.NullMarked;
