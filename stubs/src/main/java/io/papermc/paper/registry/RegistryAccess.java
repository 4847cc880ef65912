// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry;

import java.util.concurrent.atomic.AtomicReference;
import org.bukkit.Keyed;
import org.bukkit.Registry;

public interface RegistryAccess {
    /** Set by the stand-in server when it starts. */
    AtomicReference<RegistryAccess> SERVER = new AtomicReference<>();

    static RegistryAccess registryAccess() {
        return SERVER.get();
    }

    <T extends Keyed> Registry<T> getRegistry(RegistryKey<T> key);
}
