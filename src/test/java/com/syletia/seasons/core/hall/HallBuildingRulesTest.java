/*
 * Tests two rules the hall building commands rely on. HallCheck.joined finds the galleries linked
 * to the hub through chains of shared faces. GalleryOrder.shift plans the pairwise moves that
 * slide one cell into another cell's slot.
 */
package com.syletia.seasons.core.hall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** Rules the hall building commands rest on: which galleries the hub reaches, and how a shift plans its moves. */
class HallBuildingRulesTest {

    private static final String OW = HallLayout.OVERWORLD;

    private static Gallery gallery(String id, int fromX, int toX) {
        return Gallery.create(id, 1, OW).withBounds(Bounds.between(OW, fromX, 64, 0, toX, 70, 20));
    }

    @Test
    void theHubReachesGalleriesTouchingItOrAGalleryItReaches() {
        var hall = HallLayout.NONE.withHub(Bounds.between(OW, 0, 64, 0, 20, 70, 20));
        // The hub ends at x 20. near starts at 21 and touches it, and next starts at 41, right
        // after near ends at 40. far starts at 62, which leaves x 61 empty, so far is not reached.
        assertEquals(Set.of("near", "next"),
                HallCheck.joined(hall, List.of(gallery("far", 62, 90), gallery("next", 41, 60), gallery("near", 21, 40))));
    }

    private static List<String> moves(Optional<List<GalleryOrder.Step>> steps) {
        return steps.orElseThrow().stream().map(s -> s.a().cell().id() + ">" + s.b().cell().id()).toList();
    }

    @Test
    void aShiftMovesEachCellOneAlongStartingAtTheTarget() {
        Gallery g = Gallery.create("g", 1, OW);
        for (String id : List.of("c1", "c2", "c3", "c4")) g = g.withCell(Cell.create(id));
        // Moving c1 to c3 first moves c2 into c3 and then c1 into c2. Moving the other way walks
        // back from the target in the same manner.
        assertEquals(List.of("c2>c3", "c1>c2"), moves(GalleryOrder.shift(g, "c1", "c3")));
        assertEquals(List.of("c3>c2", "c4>c3"), moves(GalleryOrder.shift(g, "c4", "c2")));
        // An unknown cell id produces no plan at all.
        assertTrue(GalleryOrder.shift(g, "c1", "c9").isEmpty());
    }
}
