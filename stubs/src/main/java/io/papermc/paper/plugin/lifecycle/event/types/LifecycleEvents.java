// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {
    /** Fired after the plugins are enabled (and again on reloads) to collect their commands. */
    public static final LifecycleEventType<LifecycleEventOwner, ReloadableRegistrarEvent<Commands>> COMMANDS = () -> "commands";

    private LifecycleEvents() {}
}
