package com.syletia.seasons.core.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Single writer: work passes through one executor in submission order.
 *
 * <p>Work submitted here is blocking I/O.
 */
public final class SerialWriter implements AutoCloseable {

    private final Executor executor;
    private final @Nullable ExecutorService owned;

    /**
     * A writer on its own single daemon thread.
     */
    public SerialWriter() {
        ExecutorService thread = Executors.newSingleThreadExecutor(
            Thread.ofPlatform().name("seasons-writer").daemon(true).factory());
        this.owned = thread;
        this.executor = thread;
    }

    /**
     * A writer over a supplied executor. It does not close the executor.
     */
    public SerialWriter(Executor executor) {
        this.owned = null;
        this.executor = executor;
    }

    /**
     * Runs {@code work} on the writer's executor.
     */
    public <T> CompletableFuture<T> submit(IoWork<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, executor);
    }

    @Override
    public void close() {
        ExecutorService thread = owned;
        if (thread == null) {
            return;
        }
        thread.shutdown();
        try {
            thread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocking file work for {@link SerialWriter#submit}; an I/O failure completes the future
     * exceptionally with the {@link IOException} wrapped in an {@link UncheckedIOException}.
     *
     * @param <T> the completed value
     */
    @FunctionalInterface
    public interface IoWork<T> {
        T run() throws IOException;
    }

}
