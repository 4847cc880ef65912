/*
 * Fans each published event out to every subscribed listener, running the calls on a supplied
 * executor. Listeners are kept in a copy-on-write list, so subscribing, unsubscribing or clearing
 * while a delivery is looping raises no ConcurrentModificationException. Each listener's runtime
 * failure is logged and does not stop delivery to the rest.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.SeasonsApi;
import com.syletia.seasons.api.event.SeasonsEvent;
import com.syletia.seasons.core.log.SeasonsLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * The event re-broadcast: listeners subscribe here and each published event is delivered to all of
 * them through the delivery executor. A listener that throws is caught and logged.
 */
public final class ApiEvents
{
    private static final Logger LOG = SeasonsLog.get();

    private final Executor delivery;
    private final List<Consumer<SeasonsEvent>> listeners = new CopyOnWriteArrayList<>();

    /** @param delivery the executor every listener call runs on. */
    public ApiEvents(final Executor delivery)
    {
        this.delivery = delivery;
    }

    public SeasonsApi.Subscription subscribe(final Consumer<SeasonsEvent> listener)
    {
        listeners.add(listener);
        // List.remove(Object) removes a single matching occurrence, so a listener subscribed twice
        // stays subscribed once after one unsubscribe.
        return () -> listeners.remove(listener);
    }

    public void publish(final SeasonsEvent event)
    {
        // Skips scheduling a task when nobody is listening.
        if (listeners.isEmpty()) return;
        try
        {
            // All listeners run one after another in a single task, so a slow listener delays the
            // ones after it. The list is read when the task runs, not when publish is called.
            delivery.execute(() -> {
                for (Consumer<SeasonsEvent> listener : listeners)
                {
                    try
                    {
                        listener.accept(event);
                    }
                    catch (RuntimeException e)
                    {
                        // Only RuntimeException is caught here. An Error ends the loop and goes to
                        // the executor.
                        LOG.warn("A Seasons API listener failed on {}", event.getClass().getSimpleName(), e);
                    }
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            // The executor no longer accepts work: the event is dropped.
        }
    }

    /** Drops all listeners. */
    public void clear()
    {
        // Subscriptions handed out earlier then remove nothing.
        listeners.clear();
    }
}
