// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

/** A kind of lifecycle event, owned by O and carrying E. */
public interface LifecycleEventType<O, E extends LifecycleEvent> {
    String name();
}
