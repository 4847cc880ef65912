/**
 * Marks every type in the squaremap integration package as non-null unless annotated otherwise.
 */
@NullMarked
package com.syletia.seasons.integrations.squaremap;

import org.jspecify.annotations.NullMarked;
