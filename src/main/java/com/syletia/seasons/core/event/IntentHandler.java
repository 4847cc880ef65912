/*
 * Single-method contract turning one player intent into a loader Decision.
 */
package com.syletia.seasons.core.event;

@FunctionalInterface
public interface IntentHandler {
    Decision decide(Intent intent);
}
