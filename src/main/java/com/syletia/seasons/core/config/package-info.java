/**
 * Types in this package are non-null unless a use is marked nullable.
 */
@NullMarked
package com.syletia.seasons.core.config;

import org.jspecify.annotations.NullMarked;
