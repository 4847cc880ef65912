@NullMarked
package com.syletia.seasons.integrations.coexistence;

import org.jspecify.annotations.NullMarked;
