/*
 * Abstracts posting text to a webhook URI; NONE ignores every call.
 */
package com.syletia.seasons.core.announce;

import java.net.URI;

/**
 * Delivers a webhook POST.
 */
public interface Webhooks extends AutoCloseable {

    void post(URI webhook, String content);

    /**
     * Redeclared without throws, so callers can close without catching checked exceptions.
     */
    @Override
    void close();

    /** Inert: posts nowhere. */
    Webhooks NONE = new Webhooks() {
        @Override public void post(URI webhook, String content) {}
        @Override public void close() {}
    };
}
