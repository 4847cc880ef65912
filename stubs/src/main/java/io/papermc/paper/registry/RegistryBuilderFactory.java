// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.registry;

/** Gives the builder a registry entry of type T is made with. */
@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {
    B empty();
}
