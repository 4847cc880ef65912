@NullMarked
package com.syletia.seasons.integrations.flat;

import org.jspecify.annotations.NullMarked;
