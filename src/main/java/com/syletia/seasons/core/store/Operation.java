/*
 * Pairs each journaled operation with its opening and closing line kinds, so journal lines can be
 * matched into operations. Operation.of finds the operation a line belongs to, closes tells
 * whether that line ends it, and instance picks the key that splits keyed operations into separate
 * runs. Together, the operation and its instance name the stream a line belongs to.
 */
package com.syletia.seasons.core.store;

import java.util.Optional;

/**
 * The operations that keep their intent in the journal: each has an opening line and a closing
 * line.
 */
public enum Operation {
  ARCHIVE(JournalKind.ARCHIVE_STARTED, JournalKind.ARCHIVE_DONE),
  UNARCHIVE(JournalKind.UNARCHIVE_STARTED, JournalKind.UNARCHIVE_DONE),
  CURATE(JournalKind.CURATE_STARTED, JournalKind.CURATE_DONE),
  IMPORT(JournalKind.IMPORT_STARTED, JournalKind.IMPORT_DONE),
  IMPORT_UNDO(JournalKind.IMPORT_UNDO_STARTED, JournalKind.IMPORT_UNDO_DONE),
  /** The key is the instance id at the head; see {@link #instance(JournalEntry)}. */
  VAULT_WITHDRAW(JournalKind.VAULT_WITHDRAW, JournalKind.VAULT_WITHDRAW_DONE),
  /** The key is the instance id at the head; see {@link #instance(JournalEntry)}. */
  MUSEUM(JournalKind.MUSEUM_STARTED, JournalKind.MUSEUM_DONE),
  /** The key is the instance id at the head; see {@link #instance(JournalEntry)}. */
  STAMP(JournalKind.STAMP_STARTED, JournalKind.STAMP_DONE),
  CELL_CLEAR(JournalKind.CELL_CLEAR_STARTED, JournalKind.CELL_CLEAR_DONE),
  CELL_MOVE(JournalKind.CELL_MOVE_STARTED, JournalKind.CELL_MOVE_DONE);

  /** The operation's opening line. */
  private final JournalKind started;

  /** The operation's closing line. */
  private final JournalKind finished;

  /**
   * The instance part of the stream that entry belongs to: its payload's head for the keyed
   * operations, empty for the rest.
   */
  public String instance(JournalEntry entry) {
    return switch (this) {
      // Keyed operations take the payload text before the first slash: "a/b/c" gives "a", and a
      // payload with no slash gives itself whole.
      case MUSEUM, VAULT_WITHDRAW, CURATE, STAMP, CELL_CLEAR, CELL_MOVE ->
          entry.payloadHash().split("/", 2)[0];
      // An empty instance puts every line of these operations into one stream.
      case ARCHIVE, UNARCHIVE, IMPORT, IMPORT_UNDO -> "";
    };
  }

  Operation(JournalKind started, JournalKind finished) {
    this.started = started;
    this.finished = finished;
  }

  public JournalKind started() {
    return started;
  }

  public JournalKind finished() {
    return finished;
  }

  /** Whether the given line ends this operation: archives close two ways, the rest only one. */
  public boolean closes(JournalKind kind) {
    // Only a closing kind counts, so VAULT_SEALED or ARCHIVE_CLEARING leave an archive open even
    // though they map to ARCHIVE.
    return kind == finished
        || (this == ARCHIVE && kind == JournalKind.ARCHIVE_ABORTED);
  }

  public static Optional<Operation> of(JournalKind kind) {
    return switch (kind) {
      // The two archive lines between start and finish map to ARCHIVE here too, so they join the
      // open archive's stream.
      case ARCHIVE_STARTED, VAULT_SEALED, ARCHIVE_CLEARING, ARCHIVE_DONE, ARCHIVE_ABORTED ->
          Optional.of(ARCHIVE);
      case UNARCHIVE_STARTED, UNARCHIVE_DONE -> Optional.of(UNARCHIVE);
      case CURATE_STARTED, CURATE_DONE -> Optional.of(CURATE);
      case IMPORT_STARTED, IMPORT_DONE -> Optional.of(IMPORT);
      case IMPORT_UNDO_STARTED, IMPORT_UNDO_DONE -> Optional.of(IMPORT_UNDO);
      case VAULT_WITHDRAW, VAULT_WITHDRAW_DONE -> Optional.of(VAULT_WITHDRAW);
      case MUSEUM_STARTED, MUSEUM_DONE -> Optional.of(MUSEUM);
      case STAMP_STARTED, STAMP_DONE -> Optional.of(STAMP);
      case CELL_CLEAR_STARTED, CELL_CLEAR_DONE -> Optional.of(CELL_CLEAR);
      case CELL_MOVE_STARTED, CELL_MOVE_DONE -> Optional.of(CELL_MOVE);
      // Lines of no operation yield empty; the switch lists every kind, so a new kind fails to
      // compile until it is placed here.
      case EGG_DELIVERED, PET_TRAVELLED, GATE_SET, RESET_STARTED -> Optional.empty();
    };
  }
}
