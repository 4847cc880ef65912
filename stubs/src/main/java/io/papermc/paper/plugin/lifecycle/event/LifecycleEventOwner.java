// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.plugin.lifecycle.event;

/** What can register lifecycle handlers: a plugin. */
public interface LifecycleEventOwner {}
