/**
 * Makes type usages in this package non-null by default, following JSpecify's NullMarked rules.
 */
@NullMarked
package com.syletia.seasons.core.archive;

import org.jspecify.annotations.NullMarked;
