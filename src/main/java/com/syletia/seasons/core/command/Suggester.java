package com.syletia.seasons.core.command;

import java.util.List;

/**
 * Tab completion for one argument, given what has been typed so far.
 */
@FunctionalInterface
public interface Suggester {

    /**
     * The completions for {@code typed}, in the order they should be offered.
     */
    List<String> suggest(CommandSource sender, String typed);
}
