package com.syletia.seasons.core.port;

import com.syletia.seasons.core.event.IntentHandler;

/**
 * Incoming platform events delivered up to the core, so the core decides and
 * the adapter merely translates.
 */
public interface Events {

    /** The intent handler, wired once. */
    void handle(IntentHandler handler);

    void sessions(Sessions sessions);
    void tripwire(TripwireReport report);
    void milestones(Milestones milestones);
    void hall(HallGuard guard);
    void zones(ZoneGuard guard);
    void pets(PetEvents events);
    void dragon(DragonEvents events);
    void chat(ChatInput input);

}
