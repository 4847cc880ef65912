package com.syletia.seasons.core.port;

import java.util.Optional;

/** A player skin: the texture value with its signature where there is one. */
public record Skin(String value, Optional<String> signature) {}
