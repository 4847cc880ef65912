@NullMarked
package com.syletia.seasons.core.dragon;

import org.jspecify.annotations.NullMarked;
