// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The handlers of one event class, in priority order and, within a priority, in registration order. */
public final class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    /** One {@link EventHandler} method of a listener, registered for its owner (the plugin). */
    public record Registered(Object owner, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {}

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(Registered handler) {
        int i = 0;
        while (i < handlers.size() && handlers.get(i).priority().compareTo(handler.priority()) <= 0) i++;
        handlers.add(i, handler);
    }

    public void unregister(Object owner) {
        handlers.removeIf(h -> h.owner() == owner);
    }

    /** Calls each handler that takes this event, skipping ignoreCancelled ones while it is cancelled; a failing handler is logged. */
    public void call(Event event) {
        for (Registered h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)
                || h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                    + h.listener().getClass().getName(), e instanceof InvocationTargetException t ? t.getCause() : e);
            }
        }
    }

    /** Files every {@link EventHandler} method of the listener (public or not) under its event's list. */
    public static void registerAll(Listener listener, Object owner) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler handler = m.getAnnotation(EventHandler.class);
            if (handler == null || m.isBridge() || m.getParameterCount() != 1
                || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            of(m.getParameterTypes()[0].asSubclass(Event.class))
                .register(new Registered(owner, listener, m, handler.priority(), handler.ignoreCancelled()));
        }
    }

    public static void unregisterAll(Object owner) {
        ALL.forEach(list -> list.unregister(owner));
    }

    /** The list of the nearest class in the event's ancestry that declares getHandlerList. */
    public static HandlerList of(Class<? extends Event> type) {
        for (Class<?> c = type; c != Event.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // not declared here: one class up
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(type.getName() + " declares no getHandlerList");
    }
}
