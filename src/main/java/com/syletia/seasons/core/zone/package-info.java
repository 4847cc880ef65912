@NullMarked
package com.syletia.seasons.core.zone;

import org.jspecify.annotations.NullMarked;
