/**
 * Under JSpecify, type uses in this package are non-null unless marked nullable.
 */
@NullMarked
package com.syletia.seasons.core.port;

import org.jspecify.annotations.NullMarked;
