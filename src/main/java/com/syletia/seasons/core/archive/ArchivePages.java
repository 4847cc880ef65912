/*
 * Lays an archive's slots out as pages of 45 positions and turns them into a paged item view.
 * slots chooses between two layouts: a player layout and an imported layout. The player layout is
 * a first page mirroring the inventory, then compacted overflow pages, then an optional ender
 * page. The imported layout is a gear page followed by each container split into pages, and
 * containerPages repeats that arithmetic to report where each container starts. pages resolves
 * slots into items through the archive, and view joins the pages of one or more archives and
 * builds the title and per-page labels from the message catalogue.
 */
package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PagedView;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** The flat page-set projection of one archive's contents. */
public final class ArchivePages {
    private ArchivePages() {}

    private static final int ROW = 9;
    private static final int HOTBAR = ROW;
    /**
     * MAIN_INVENTORY is 36. It caps the frames on the gear page and is the position where the
     * hotbar row starts in firstPage.
     */
    private static final int MAIN_INVENTORY = 4 * ROW;

    /** The archive's pages as items.
     *  First page: armour, offhand, main inventory, then hotbar.
     *  Overflow: its own pages, paged flat. Ender chest: its own page. */
    public static List<List<Optional<NeutralItem>>> pages(ArchiveRecord archive) {
        // Keeps page shape: an absent position, or a slot the archive has no item for, becomes
        // Optional.empty, so item positions line up with slots().
        return slots(archive).stream()
                .map(page -> page.stream().map(at -> at.flatMap(archive::item)).toList()).toList();
    }

    /** Pages as {@link ArchiveSlot}s. */
    public static List<List<Optional<ArchiveSlot>>> slots(ArchiveRecord archive) {
        // An imported archive uses only the imported layout; its inventory, overflow and ender
        // chest are not consulted here.
        if (archive.imported().isPresent()) return importedSlots(archive.imported().get());
        var pages = new ArrayList<List<Optional<ArchiveSlot>>>();
        pages.add(firstPage(archive));
        // Overflow is compacted: only occupied indices get a position, but each keeps its own
        // index, e.g. occupied indices 0, 7 and 50 give one page holding overflow 0, 7 and 50.
        var overflow = new ArrayList<Optional<ArchiveSlot>>();
        for (int i = 0; i < archive.overflow().size(); i++)
            if (archive.overflow().get(i).isPresent())
                overflow.add(Optional.of(ArchiveSlot.of("overflow", i)));
        // Chunks of 45, so 100 occupied overflow slots give pages of 45, 45 and 10; the pages are
        // subList views of overflow, which is not changed afterwards.
        for (int from = 0; from < overflow.size(); from += 5 * ROW)
            pages.add(overflow.subList(from, Math.min(overflow.size(), from + 5 * ROW)));
        // Under the ARCHIVE policy the ender chest gets a page here only when it holds at least
        // one item; VAULT ender pages are added in view instead.
        if (archive.enderChestPolicy() == SeasonsConfig.EnderChestPolicy.ARCHIVE
                && archive.inventory().enderChest().stream().anyMatch(Optional::isPresent)) {
            var ender = new ArrayList<Optional<ArchiveSlot>>();
            // Unlike overflow, every ender index up to 45 is listed, empty ones included, so the
            // page keeps the chest's own layout.
            for (int i = 0; i < Math.min(archive.inventory().enderChest().size(), 5 * ROW); i++)
                ender.add(Optional.of(ArchiveSlot.of("ender", i)));
            pages.add(ender);
        }
        return pages;
    }

    /** For each imported container, the page it starts on: gear takes one page and
     *  every 45 slots cost a page, counted exactly as {@link #importedSlots} does. */
    public static List<Integer> containerPages(ImportedCell imported) {
        var starts = new ArrayList<Integer>();
        // Must count exactly as importedSlots does, starting at 1 when a gear page exists, else 0.
        int page = hasGearPage(imported) ? 1 : 0;
        for (var container : imported.containers()) {
            starts.add(page);
            // A container of 0 slots still advances one page, matching the empty page
            // importedSlots emits for it.
            page += pagesFor(container.slots().size());
        }
        return starts;
    }

    private static List<List<Optional<ArchiveSlot>>> importedSlots(ImportedCell imported) {
        var pages = new ArrayList<List<Optional<ArchiveSlot>>>();
        if (hasGearPage(imported)) {
            var gear = emptyPage();
            // Stand equipment fills positions from 0 in order; frames start on the second row, at
            // most 36 of them.
            int worn = imported.stand().map(s -> s.equipment().size()).orElse(0);
            for (int i = 0; i < worn; i++) gear.set(i, Optional.of(ArchiveSlot.of("stand", i)));
            for (int i = 0; i < Math.min(imported.frames().size(), MAIN_INVENTORY); i++)
                gear.set(ROW + i, Optional.of(ArchiveSlot.of("frame", i)));
            pages.add(gear);
        }
        // Imported containers page 45 slots apiece; a larger container spans several pages.
        for (int c = 0; c < imported.containers().size(); c++) {
            int size = imported.containers().get(c).slots().size();
            // pagesFor is at least 1, so an empty container still contributes one empty page.
            for (int page = 0; page < pagesFor(size); page++) {
                int from = page * 5 * ROW;
                var slots = new ArrayList<Optional<ArchiveSlot>>();
                for (int i = from; i < Math.min(size, from + 5 * ROW); i++)
                    slots.add(Optional.of(new ArchiveSlot("container", c, i)));
                pages.add(slots);
            }
        }
        // Guarantees at least one page when there is neither a gear page nor a container.
        if (pages.isEmpty()) pages.add(List.of());
        return pages;
    }

    private static List<Optional<ArchiveSlot>> emptyPage() {
        return new ArrayList<>(java.util.Collections.nCopies(5 * ROW, Optional.empty()));
    }

    private static boolean hasGearPage(ImportedCell imported) {
        return imported.stand().isPresent() || !imported.frames().isEmpty();
    }

    private static int pagesFor(int slots) {
        // Ceiling division with a floor of one: 0 gives 1, 45 gives 1, and 46 gives (46 + 44) / 45
        // = 2.
        return Math.max(1, (slots + 5 * ROW - 1) / (5 * ROW));
    }

    /** The view of a single archive. */
    public static PagedView view(ArchiveRecord archive, com.syletia.seasons.core.message.Messages messages) {
        // The predicate rejects every archive, so a single-archive view never adds a VAULT ender
        // page.
        return view(List.of(archive), one -> false, messages);
    }

    /** The view of several archives: the first one's pages, then the others', each page
     *  of another player labelled with that archive's name; ender chest pages are added
     *  where the predicate allows. */
    public static PagedView view(List<ArchiveRecord> archives, java.util.function.Predicate<ArchiveRecord> ender,
            com.syletia.seasons.core.message.Messages messages) {
        // archives must be non-empty, as getFirst throws otherwise; the first archive supplies the
        // title and decides which pages count as another player's.
        var active = archives.getFirst();
        var pages = new ArrayList<List<Optional<NeutralItem>>>();
        var notes = new ArrayList<Optional<com.syletia.seasons.core.message.Message>>();
        for (var archive : archives) {
            for (var page : pages(archive)) {
                pages.add(page);
                // Pages of any archive whose player equals the active one carry no note; only
                // other players' pages get the alt label.
                notes.add(archive.player().equals(active.player()) ? Optional.empty()
                        : Optional.of(messages.get("view.alt", "name", archive.name())));
            }
            // A VAULT ender page follows that archive's own pages and always gets the ender note,
            // the active player's included.
            if (archive.enderChestPolicy() == SeasonsConfig.EnderChestPolicy.VAULT
                    && archive.inventory().enderChest().stream().anyMatch(Optional::isPresent)
                    && ender.test(archive)) {
                var chest = archive.inventory().enderChest();
                pages.add(chest.subList(0, Math.min(chest.size(), 5 * ROW)));
                notes.add(Optional.of(messages.get("view.ender", "name", archive.name())));
            }
        }
        var labels = new ArrayList<com.syletia.seasons.core.message.Message>();
        // Numbering runs over the combined list, e.g. 3 pages from the first archive and 2 from a
        // second are numbered 1 to 5 with a total of 5; a noted page shows the number and the note
        // as two lines.
        for (int i = 0; i < pages.size(); i++) {
            var number = messages.get("view.page", "page", Integer.toString(i + 1),
                    "pages", Integer.toString(pages.size()));
            labels.add(notes.get(i)
                    .map(note -> com.syletia.seasons.core.message.Message.lines(List.of(number, note)))
                    .orElse(number));
        }
        return new PagedView(messages.get("view.title", "name", active.name(),
                "season", Integer.toString(active.season())), pages,
                messages.get("view.previous"), messages.get("view.next"), labels);
    }

    private static List<Optional<ArchiveSlot>> firstPage(ArchiveRecord archive) {
        var page = emptyPage();
        // Armour is placed reversed: with four armour slots, position 0 gets armour 3 and position
        // 3 gets armour 0; positions 5 to 8 stay empty.
        int armour = archive.inventory().armour().size();
        for (int i = 0; i < Math.min(4, armour); i++)                    // head .. boots
            page.set(i, Optional.of(ArchiveSlot.of("armour", armour - 1 - i)));
        page.set(4, Optional.of(ArchiveSlot.of("offhand", 0)));
        int storage = archive.inventory().storage().size();
        // Storage 9 to 35 land on their own index (ROW + slot - 9 equals slot), filling rows two
        // to four; a shorter storage list leaves the rest empty.
        for (int slot = 9; slot < Math.min(MAIN_INVENTORY, storage); slot++)
            page.set(ROW + slot - 9, Optional.of(ArchiveSlot.of("storage", slot)));
        // Storage 0 to 8 go to the last row, positions 36 to 44.
        for (int slot = 0; slot < Math.min(HOTBAR, storage); slot++)
            page.set(MAIN_INVENTORY + slot, Optional.of(ArchiveSlot.of("storage", slot)));
        return page;
    }
}
