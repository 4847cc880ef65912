/*
 * Defines the wizard's fixed sequence of steps and each step's numbered choices, and works out the
 * current step from which step ids already have an entry in SetupState.steps. Each choice carries
 * a tag saying whether its effect is safe, undoable or permanent. Steps can be looked up by
 * hyphenated id, and choices by id or by 1-based position.
 */
package com.syletia.seasons.core.setup;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * The wizard logic: the steps, their tagged choices, and where the run stands, computed from
 * {@link SetupState}.
 */
public final class SetupWizard
{

    /** How a step's choice is classified: safe, undoable or permanent. */
    public enum Tag
    {
        SAFE,
        UNDOABLE,
        PERMANENT;

        /**
         * Lowercase form of the constant, for example "undoable".
         */
        String id()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One option within a step. Ids are unique only within their step: "none" and "done" appear in
     * several steps.
     */
    public record Choice(String id, Tag tag, boolean done)
    {
    }

    /** The steps, in walkthrough order. */
    public enum Step
    {
        /**
         * The declaration order of these constants is the walkthrough order, because ALL is built
         * from values().
         */
        WELCOME(List.of(
                new Choice("new", Tag.SAFE, true),
                new Choice("mid-season", Tag.SAFE, true),
                new Choice("ran-before", Tag.SAFE, true))),
        PRESET(List.of(
                new Choice("friendly", Tag.UNDOABLE, true),
                new Choice("strict", Tag.UNDOABLE, true),
                new Choice("minimal", Tag.UNDOABLE, true))),
        SEASON(List.of(
                new Choice("init", Tag.UNDOABLE, true))),
        PAST(List.of(
                new Choice("import", Tag.UNDOABLE, false),
                new Choice("legacy", Tag.UNDOABLE, false),
                new Choice("spawns", Tag.SAFE, false),
                new Choice("none", Tag.SAFE, true))),
        HALL(List.of(
                new Choice("build", Tag.UNDOABLE, false),
                new Choice("stamp", Tag.UNDOABLE, false),
                new Choice("tag", Tag.UNDOABLE, false),
                new Choice("check", Tag.SAFE, false),
                new Choice("done", Tag.SAFE, true))),
        MUSEUM(List.of(
                new Choice("create", Tag.UNDOABLE, true),
                new Choice("none", Tag.SAFE, true))),
        OLD_WORLD(List.of(
                new Choice("block", Tag.UNDOABLE, false),
                new Choice("no-build", Tag.UNDOABLE, false),
                new Choice("announce", Tag.UNDOABLE, false),
                new Choice("none", Tag.SAFE, true),
                new Choice("done", Tag.SAFE, true))),
        SPAWN(List.of(
                new Choice("candidates", Tag.SAFE, false),
                new Choice("later", Tag.SAFE, true),
                new Choice("done", Tag.SAFE, true))),
        STUFF(List.of(
                new Choice("ender-vault", Tag.UNDOABLE, false),
                new Choice("ender-archive", Tag.UNDOABLE, false),
                new Choice("ender-keep", Tag.UNDOABLE, false),
                new Choice("pets-on", Tag.UNDOABLE, false),
                new Choice("pets-off", Tag.UNDOABLE, false),
                new Choice("egg-on", Tag.UNDOABLE, false),
                new Choice("egg-off", Tag.UNDOABLE, false),
                new Choice("done", Tag.SAFE, true))),
        INTEGRATIONS(List.of(
                new Choice("show", Tag.SAFE, false),
                new Choice("done", Tag.SAFE, true))),
        REVIEW(List.of(
                new Choice("check", Tag.SAFE, false),
                new Choice("finish", Tag.SAFE, true)));

        /** The walkthrough order. */
        public static final List<Step> ALL = List.of(values());

        private final List<Choice> choices;

        Step(final List<Choice> choices)
        {
            // The list is copied so the enum's table cannot be changed through the constructor
            // argument.
            this.choices = List.copyOf(choices);
        }

        public List<Choice> choices()
        {
            return choices;
        }

        public String id()
        {
            // For example OLD_WORLD gives "old-world". These ids are the keys looked up in
            // SetupState.steps.
            return name().toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /** The choice a word names, by id or by its 1-based number in the step. */
        Optional<Choice> choice(String word)
        {
            // Scans in order and returns the first choice whose id or position matches. In PAST,
            // both "spawns" and "3" select the spawns choice.
            for (int i = 0; i < choices.size(); i++)
            {
                if (choices.get(i).id().equals(word) || Integer.toString(i + 1).equals(word)) return Optional.of(choices.get(i));
            }
            return Optional.empty();
        }

        /** The step's 1-based position in the walkthrough. */
        int number()
        {
            // indexOf is a linear scan. WELCOME is 1 and REVIEW is 11.
            return ALL.indexOf(this) + 1;
        }

        Optional<Step> next()
        {
            // Because number() is 1-based, ALL.get(number()) is the following step. REVIEW, the
            // last step, gets empty.
            return number() < ALL.size() ? Optional.of(ALL.get(number())) : Optional.empty();
        }

        public static Optional<Step> of(final String id)
        {
            // Matches only the hyphenated lowercase id, so "old-world" is found but "OLD_WORLD" is
            // not.
            for (Step step : ALL) if (step.id().equals(id)) return Optional.of(step);
            return Optional.empty();
        }
    }

    private SetupWizard()
    {
    }

    /** Where the run stands: the first step without an entry, or review once all have one. */
    public static Step current(SetupState state)
    {
        // Any recorded value counts as an entry for the step. REVIEW is returned both when it is
        // the first step without an entry and when every step has one.
        for (Step step : Step.ALL) if (!state.steps().containsKey(step.id())) return step;
        return Step.REVIEW;
    }
}
