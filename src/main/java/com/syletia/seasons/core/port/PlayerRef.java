package com.syletia.seasons.core.port;

/** An online player as the core sees them: identity and name. */
public record PlayerRef(PlayerId id, String name) {
}
