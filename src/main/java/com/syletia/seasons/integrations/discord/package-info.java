@NullMarked
package com.syletia.seasons.integrations.discord;

import org.jspecify.annotations.NullMarked;
