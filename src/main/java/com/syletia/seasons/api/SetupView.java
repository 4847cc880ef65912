/*
 * Immutable snapshot of the setup state, its steps and its check results, with NONE as the empty
 * default.
 */
package com.syletia.seasons.api;

import java.util.List;

/**
 * Setup's steps and checks.
 */
public record SetupView(
    boolean setup,
    List<Step> steps,
    List<Check> checks) {

    /** Nothing set up, no steps and no checks. */
    public static final SetupView NONE = new SetupView(false, List.of(), List.of());

    /** One setup step and its state. */
    public record Step(String id, String title, String state) {}

    /** One check result, with its level and area. */
    public record Check(String level, String area, String text) {}

    /**
     * Copies both lists so later changes to the caller's lists don't show through; List.copyOf
     * throws on a null list or a null element.
     */
    public SetupView {
        steps = List.copyOf(steps);
        checks = List.copyOf(checks);
    }
}
