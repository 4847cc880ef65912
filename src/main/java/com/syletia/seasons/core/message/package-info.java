@NullMarked
package com.syletia.seasons.core.message;

import org.jspecify.annotations.NullMarked;
