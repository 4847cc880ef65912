package com.syletia.seasons.core.port;

import java.util.EnumSet;
import java.util.Set;

/** The capabilities a platform holds. */
public record Capabilities(Set<Capability> held) {

    public Capabilities {
        held = Set.copyOf(held);
    }

    public boolean has(Capability capability) {
        return held.contains(capability);
    }

    /**
     * The features the platform lacks. Region threading tells how the platform runs rather than
     * what it can do, so lacking it is no gap.
     */
    public Set<Capability> gaps() {
        Set<Capability> gaps = EnumSet.allOf(Capability.class);
        gaps.removeAll(held);
        gaps.remove(Capability.REGION_THREADING);
        return gaps;
    }
}
