package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Saved structure templates, read as bytes, scanned and placed.
 */
public interface Templates {

    /** The saved template by name, as raw structure file bytes. */
    Optional<byte[]> saved(String name);

    /** The saved templates' names. */
    List<String> savedNames();

    /** What a template holds. */
    TemplateScan scan(byte[] template);

    /** Place a template at a position, rotated, within the given corners. */
    CompletableFuture<Void> place(
        byte[] template, Position at, int rotation, Position min, Position max, String tag
    );
}
