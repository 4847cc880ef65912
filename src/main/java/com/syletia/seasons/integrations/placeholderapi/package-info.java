@NullMarked
package com.syletia.seasons.integrations.placeholderapi;

import org.jspecify.annotations.NullMarked;
