/*
 * Lists the points that ScenarioHooks keys its per-player maps by. Because reached compares points
 * by identity, each player waits on at most one crash, one save and one action point at a time.
 */
package com.syletia.seasons.core.scenario;

/**
 * The points a scenario can arm: when one is reached for a player, the scenario hooks may
 * save the worlds, run an action or halt the server there.
 */
public enum CrashPoint {
    FILE_WRITTEN,
    ARCHIVE_STARTED, VAULT_SEALED, RESET,
    ARCHIVE_DONE, IMPORT_STARTED, IMPORT_CLEARED,
    VAULT_WITHDRAW_STARTED, VAULT_WITHDRAW_PERSISTED, VAULT_WITHDRAW_GIVEN,
    GATE_SET, EGG_JOURNALLED,
    EGG_CLEARED,
    EGG_RETURNED,
    MUSEUM_STORED,
    MUSEUM_TAKEN,
    CURATE_JOURNALLED, CURATE_REMOVED, CURATE_DELIVERED,
    STAMP_STARTED, STAMP_PLACED,
    CELL_MOVE_WRITTEN
}
