// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.ProfileProperty;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.jspecify.annotations.Nullable;

/** A player profile as a player head holds it: an id, a name and properties, each optional. */
public record ResolvableProfile(@Nullable UUID uuid, @Nullable String name, Collection<ProfileProperty> properties) {
    public static Builder resolvableProfile() {
        return new Builder();
    }

    public static final class Builder {
        private @Nullable UUID uuid;
        private @Nullable String name;
        private final List<ProfileProperty> properties = new ArrayList<>();

        private Builder() {}

        public Builder name(@Nullable String name) {
            this.name = name;
            return this;
        }

        public Builder uuid(@Nullable UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder addProperty(ProfileProperty property) {
            properties.add(property);
            return this;
        }

        public ResolvableProfile build() {
            return new ResolvableProfile(uuid, name, List.copyOf(properties));
        }
    }
}
