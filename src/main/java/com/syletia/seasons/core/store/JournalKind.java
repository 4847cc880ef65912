/*
 * Names each kind of journal line; Operation.of sorts them into operations, with EGG_DELIVERED,
 * PET_TRAVELLED, GATE_SET and RESET_STARTED standing alone.
 */
package com.syletia.seasons.core.store;

/** What a journal line records. */
public enum JournalKind {
  ARCHIVE_STARTED,
  /**
   * Both this and ARCHIVE_CLEARING belong to ARCHIVE without opening or closing it.
   */
  VAULT_SEALED,
  ARCHIVE_CLEARING,
  ARCHIVE_DONE,
  ARCHIVE_ABORTED,
  UNARCHIVE_STARTED,
  UNARCHIVE_DONE,
  VAULT_WITHDRAW,
  VAULT_WITHDRAW_DONE,
  CURATE_STARTED,
  CURATE_DONE,
  IMPORT_STARTED,
  IMPORT_DONE,
  IMPORT_UNDO_STARTED,
  IMPORT_UNDO_DONE,
  EGG_DELIVERED,
  PET_TRAVELLED,
  GATE_SET,
  MUSEUM_STARTED,
  MUSEUM_DONE,
  STAMP_STARTED,
  STAMP_DONE,
  CELL_CLEAR_STARTED,
  CELL_CLEAR_DONE,
  CELL_MOVE_STARTED,
  CELL_MOVE_DONE,
  RESET_STARTED
}
