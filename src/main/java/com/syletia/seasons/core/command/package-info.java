/**
 * Type uses in the package are read as non-null unless marked nullable.
 */
@NullMarked
package com.syletia.seasons.core.command;

import org.jspecify.annotations.NullMarked;
