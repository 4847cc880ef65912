/**
 * Applies JSpecify non-null defaults to the integrations package only; subpackages such as bluemap
 * declare their own.
 */
@NullMarked
package com.syletia.seasons.integrations;

import org.jspecify.annotations.NullMarked;
