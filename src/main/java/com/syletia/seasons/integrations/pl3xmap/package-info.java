@NullMarked
package com.syletia.seasons.integrations.pl3xmap;

import org.jspecify.annotations.NullMarked;
