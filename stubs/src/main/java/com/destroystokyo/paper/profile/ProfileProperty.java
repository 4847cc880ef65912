// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import org.jspecify.annotations.Nullable;

/** A profile property such as {@code textures}, with its signature when signed. */
public final class ProfileProperty {
    private final String name, value;
    private final @Nullable String signature;

    public ProfileProperty(String name, String value, @Nullable String signature) {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public @Nullable String getSignature() { return signature; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfileProperty p && name.equals(p.name) && value.equals(p.value) && Objects.equals(signature, p.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value, signature);
    }
}
