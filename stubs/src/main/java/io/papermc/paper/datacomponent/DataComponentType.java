// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.datacomponent;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public interface DataComponentType extends Keyed {
    /** An item component that holds a value of type T. */
    record Valued<T>(Key key) implements DataComponentType {}
}
