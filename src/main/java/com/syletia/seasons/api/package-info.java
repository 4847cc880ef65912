/**
 * Treats unannotated type usages in this package as non-null by default, per JSpecify.
 */
@NullMarked
package com.syletia.seasons.api;

import org.jspecify.annotations.NullMarked;
