package com.syletia.seasons.core.store;

import java.util.concurrent.CompletableFuture;

/**
 * Replays one open operation from its journaled payload hashes, idempotently: safe to run whether
 * or not any or all of its files were already touched.
 */
@FunctionalInterface
public interface RecoveryHandler {

    /**
     * @return how the operation ended — a handler that throws settles the same way, as
     * {@link RecoveryOutcome.Failed}
     */
    CompletableFuture<RecoveryOutcome> recover(OpenOperation operation);

}
