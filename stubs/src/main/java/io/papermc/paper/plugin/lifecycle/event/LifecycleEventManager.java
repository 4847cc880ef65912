// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps a plugin's lifecycle handlers until the server fires their event. */
public class LifecycleEventManager<O> {
    private final List<Map.Entry<LifecycleEventType<?, ?>, LifecycleEventHandler<?>>> handlers = new CopyOnWriteArrayList<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E> eventType, LifecycleEventHandler<? super E> handler) {
        handlers.add(Map.entry(eventType, handler));
    }

    /** Runs the handlers registered for the event type, in registration order. */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> eventType, E event) {
        for (var entry : handlers) {
            if (entry.getKey() == eventType) ((LifecycleEventHandler<? super E>) entry.getValue()).run(event);
        }
    }
}
