package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.List;
import java.util.Optional;

/**
 * A paged menu: up to 45 items a page, a label per page, and the previous and
 * next buttons. All wording belongs to the caller.
 */
public record PagedView(
    Message title,
    /** up to 45 item slots per page, in order */
    List<List<Optional<NeutralItem>>> pages,
    /** the previous-page button */
    Message previous,
    /** the next-page button */
    Message next,
    /** one label per page, in order */
    List<Message> pageLabels
) {

    public static final int PAGE_SIZE = 45;

    public PagedView {
        pages = pages.stream().map(List::copyOf).toList();
        pageLabels = List.copyOf(pageLabels);
        if (pages.isEmpty() || pages.size() != pageLabels.size()) {
            throw new IllegalArgumentException("A paged view has at least one page, each with a label");
        }
        if (pages.stream().anyMatch(page -> page.size() > PAGE_SIZE)) {
            throw new IllegalArgumentException("A page holds at most " + PAGE_SIZE + " items");
        }
    }
}
