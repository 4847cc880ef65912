@NullMarked
package com.syletia.seasons.integrations.luckperms;

import org.jspecify.annotations.NullMarked;
