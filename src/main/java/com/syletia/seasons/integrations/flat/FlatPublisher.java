/*
 * Hands map snapshots to a subclass for drawing and keeps every draw, health check and teardown on
 * one daemon thread. publish and picker store the newest input in volatile fields and queue
 * drawNow, which reads that input and records a status that status() can read from any thread. A
 * check repeats every 30 seconds and redraws when the last draw failed, reached no map, or shown()
 * finds markers missing.
 */
package com.syletia.seasons.integrations.flat;

import com.syletia.seasons.core.map.FlatMap;
import com.syletia.seasons.core.map.MapModel;
import com.syletia.seasons.core.map.MapPublisher;
import com.syletia.seasons.core.map.PickerLayer;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link MapPublisher} for a <em>flat</em> online map: one that shows markers over its tiles. A subclass supplies
 * only what differs between maps, turning {@link FlatMap} shapes into that map's markers; everything they share lives
 * here:
 *
 * <ul>
 *   <li><b>All marker work leaves the caller's thread.</b> A snapshot is parked here and the drawing itself runs on
 *       one daemon thread.</li>
 *   <li><b>It self-heals.</b> Every 30 seconds the thread checks what it drew and redraws when it is not known to be
 *       shown.</li>
 *   <li><b>Taking the markers down</b> at close runs on the thread too, waiting at most five seconds.</li>
 * </ul>
 */
public abstract class FlatPublisher implements MapPublisher {

    /** Our own logger. */
    private static final Logger LOG = LoggerFactory.getLogger("Seasons");

    /** Runs every draw and every check. */
    private final ScheduledExecutorService thread;

    /** The last snapshot heard, or null before any. */
    private volatile @Nullable MapModel model;

    /** The picker layer drawn along with {@link #model}, if any. */
    private volatile Optional<PickerLayer> picker = Optional.empty();

    /** What {@link #status()} reports. Starts honestly: nothing drawn yet. */
    private volatile MapPublisher.Status status = new MapPublisher.Status.Waiting();

    /**
     * @param name names the thread
     */
    protected FlatPublisher(String name) {
        // One thread runs draw, shown and clear in turn, so subclass state touched only from those
        // methods is never used by two threads at once. The daemon flag means the thread does not
        // keep the JVM running.
        this.thread = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread drawing = new Thread(runnable, "Seasons " + name + " markers");
            drawing.setDaemon(true);
            return drawing;
        });
        // The first check runs 30 seconds after construction and each later one 30 seconds after
        // the previous check ends, so checks never overlap.
        this.thread.scheduleWithFixedDelay(this::again, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Draws the shapes onto this map, replacing everything we drew before, and reports how many maps they went to
     * ({@code 0} when no world here carries a map). Runs on the publisher thread, and may throw: that reads as no map.
     *
     * @param shapes what to draw
     * @return the maps drawn to
     */
    protected abstract int draw(List<FlatMap.Shape> shapes);

    /** Whether everything drawn is still there. Runs on the publisher thread. */
    protected abstract boolean shown();

    /** Removes everything drawn. */
    protected abstract void clear();

    @Override
    public void publish(MapModel next) {
        this.model = next;
        // Each queued draw reads the newest model when it runs, so several quick publishes may
        // draw the same latest snapshot more than once.
        thread.execute(this::drawNow);
    }

    @Override
    public void picker(Optional<PickerLayer> next) {
        this.picker = next;
        thread.execute(this::drawNow);
    }

    @Override
    public MapPublisher.Status status() {
        return status;
    }

    @Override
    public void close() {
        // The clear is queued before shutdown, so it runs after any draws already waiting and
        // removes their markers last.
        thread.execute(() -> {
            try {
                clear();
            } catch (RuntimeException | LinkageError gone) {
                LOG.debug("Couldn't take down {}'s markers", name(), gone);
            }
        });
        // After shutdown the periodic check is dropped, and later publish or picker calls are
        // rejected by execute with RejectedExecutionException.
        thread.shutdown();
        try {
            // Returns after five seconds even if clear has not finished, and the daemon thread
            // cannot block exit.
            thread.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Redraws when what is shown can't be trusted: nothing has been published yet, the last draw reached no map, or
     * the drawn markers are gone.
     */
    private void again() {
        if (model == null) {
            return;
        }

        // The checks short-circuit, so shown() is called only when the status is Published with at
        // least one map. Waiting or zero maps redraws without calling it.
        boolean forgotten;
        try {
            forgotten = !(status instanceof MapPublisher.Status.Published drawn)
                    || drawn.maps() <= 0
                    || !shown();
        } catch (RuntimeException | LinkageError gone) {
            LOG.debug("Couldn't check {}'s markers", name(), gone);
            forgotten = true;
        }
        if (forgotten) {
            drawNow();
        }
    }

    /**
     * Turns the held snapshot into markers and records the resulting status. A failure to draw is logged and reads
     * as waiting.
     */
    private void drawNow() {
        // The model is read once into a local, so a publish that lands mid-draw cannot swap the
        // snapshot between building the shapes and reporting the result.
        MapModel shown = model;
        if (shown == null) {
            return;
        }

        try {
            List<FlatMap.Shape> shapes = FlatMap.of(shown, picker);
            int maps = draw(shapes);
            // For example, 12 shapes reaching two worlds give Published(12, 2). Zero maps falls
            // back to Waiting, so the next check retries.
            status = maps > 0
                    ? new MapPublisher.Status.Published(shapes.size(), maps)
                    : new MapPublisher.Status.Waiting();
        } catch (RuntimeException | LinkageError gone) {
            status = new MapPublisher.Status.Waiting();
            LOG.warn("Couldn't publish Seasons' markers to {}", name(), gone);
        }
    }

    /**
     * Escapes text for the HTML a map hands its tooltips.
     *
     * @param text the raw text
     * @return HTML-safe text
     */
    protected static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Every other character
            // passes through unchanged.
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
