/*
 * Port for player-facing menus: view-only grids, paged views, paged withdrawal menus, rows of
 * choices and forms. Each interactive menu takes a callback, Chosen, Withdrawal or Answered,
 * through which the player's pick is reported. openForm returns false when the platform has no
 * forms, so the caller knows that no answer will arrive.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Menus shown to players. */
public interface Menus {
    /**
     * Shows the items in order, empties as blank slots, with no callback for picks.
     */
    void openViewOnly(PlayerId player, Message title, List<Optional<NeutralItem>> items);

    /** A paged menu, opened at its first page. */
    default void openPaged(PlayerId viewer, PagedView view) {
        // Pages count from 0, and the default opens page 0.
        openPaged(viewer, view, 0);
    }

    /** Like {@link #openViewOnly} but paging a list of any size. */
    void openPaged(PlayerId player, PagedView view, int page);

    /**
     * Like {@link #openPaged}, but every content slot is a pick that withdraws,
     * reported to `on`.
     */
    void openWithdraw(PlayerId player, com.syletia.seasons.core.port.PagedView view,
            int page, Withdrawal on);

    /** A row of plain options, each a pick that says which was made. */
    void openChoice(PlayerId player, Message title, List<Choice> choices, Chosen on);

    /** One option in a choice menu. */
    record Choice(String icon, Message label) { }

    /** Told the index of the option picked. */
    @FunctionalInterface
    interface Chosen {
        /**
         * Receives the index of the picked option among the choices handed to openChoice.
         */
        void chosen(int index);
    }

    /** Opens a form; false when the platform cannot show one. */
    default boolean openForm(PlayerId viewer, Form form, Answered on) {
        // The default never calls on and reports false.
        return false;
    }

    /** A form: a title, body text, fields to answer, and buttons. */
    record Form(Message title, List<com.syletia.seasons.core.message.Message> body,
            List<Field> fields, List<Button> buttons) {

        /**
         * Each list becomes unmodifiable through List.copyOf, which throws on a null list or a
         * null element.
         */
        public Form {
            body = List.copyOf(body);
            fields = List.copyOf(fields);
            buttons = List.copyOf(buttons);
        }
    }

    /** A question and how to take its answer. */
    sealed interface Field {

        /**
         * The key under which this field's answer is filed in the map passed to Answered.
         */
        String key();

        /** A free-text answer. */
        record Text(String key, com.syletia.seasons.core.message.Message label, String initial,
                int maxLength) implements Field { }

        /** A pick from fixed options. */
        record Choice(String key, com.syletia.seasons.core.message.Message label,
                java.util.List<String> options, java.util.List<com.syletia.seasons.core.message.Message> labels,
                String initial) implements Field {

            /**
             * Options and labels are copied unmodifiable and null-free, the same way as Form's
             * lists.
             */
            public Choice {
                options = java.util.List.copyOf(options);
                labels = java.util.List.copyOf(labels);
            }
        }

        /** An on/off answer. */
        record Toggle(String key, com.syletia.seasons.core.message.Message label, boolean initial)
                implements Field { }
    }

    /** A button; the answer names the {@link #key} the viewer pressed. */
    record Button(String key, Message label) { }

    /** Told which button was pressed and each field's answer by its key. */
    @FunctionalInterface
    interface Answered {
        /**
         * button is the pressed Button's key; answers maps each Field's key to its answer as a
         * string.
         */
        void answered(String button, Map<String, String> answers);
    }

    /** Closes only `viewer`'s own menus. */
    default void closeOwn(PlayerId viewer) {
        // By default this goes to close, so a platform that draws no distinction closes menus the
        // same way for both calls.
        close(viewer);
    }

    /** Told which slot was clicked and how many were taken. */
    @FunctionalInterface
    interface Withdrawal {
        /**
         * slot is the clicked slot and amount is how many items were taken from it.
         */
        void clicked(int slot, int amount);
    }

    /**
     * Closes the player's open menus.
     */
    void close(PlayerId player);
}
