@NullMarked
package com.syletia.seasons.core.announce;

import org.jspecify.annotations.NullMarked;
