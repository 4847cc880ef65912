package com.syletia.seasons.core.store;

/**
 * How a recovery pass left its operation.
 */
public sealed interface RecoveryOutcome {

    /** The pass finished its operation. */
    record Finished() implements RecoveryOutcome {
    }

    /** The pass asked to wait for a player, and the operation stays pending. */
    record WaitForPlayer() implements RecoveryOutcome {
    }

    /** The pass failed, and the operation stays pending. */
    record Failed(String reason) implements RecoveryOutcome {
    }

    static RecoveryOutcome finished() {
        return new Finished();
    }

    static RecoveryOutcome waitForPlayer() {
        return new WaitForPlayer();
    }

    static RecoveryOutcome failed(String reason) {
        return new Failed(reason);
    }

}
