package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Optional;

/**
 * The tripwire's report: the player it concerns, where there is one, a name and
 * the message's lines.
 */
@FunctionalInterface
public interface TripwireReport {

    void found(Optional<PlayerId> player, String name, List<String> lines);
}
