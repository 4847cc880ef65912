// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import net.kyori.adventure.key.Key;

public final class DataComponentTypes {
    public static final DataComponentType.Valued<ResolvableProfile> PROFILE = new DataComponentType.Valued<>(Key.key("minecraft", "profile"));

    private DataComponentTypes() {}
}
