// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event;

/** An event; its handlers are filed under the nearest class that declares {@code static getHandlerList()}. */
public abstract class Event {
    public abstract HandlerList getHandlers();

    /** Runs the handlers, as the server does; false if a Cancellable event ends cancelled. */
    public boolean callEvent() {
        getHandlers().call(this);
        return !(this instanceof Cancellable c && c.isCancelled());
    }

    public enum Result { DENY, DEFAULT, ALLOW }
}
