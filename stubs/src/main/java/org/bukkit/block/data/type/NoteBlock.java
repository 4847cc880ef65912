// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block.data.type;

import org.bukkit.Instrument;
import org.bukkit.Note;
import org.bukkit.block.data.BlockData;

public interface NoteBlock extends BlockData {
    Instrument getInstrument();
    Note getNote();
}
