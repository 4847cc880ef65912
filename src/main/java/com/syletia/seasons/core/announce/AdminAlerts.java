package com.syletia.seasons.core.announce;

import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.port.Scheduler;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Debug lines for the admin webhook, batched into one (or a few) posts.
 * Nothing is queued or sent when no admin webhook is configured.
 */
public final class AdminAlerts {

    /** Delay between the first queued line and the flush of its batch. */
    public static final Duration GATHER = Duration.ofSeconds(2);

    static final int MAX_POST = 1_900;

    /** Inert: debug alerting switched off. */
    public static final AdminAlerts NONE = new AdminAlerts();

    private final @Nullable Scheduler scheduler;
    private final Webhooks webhooks;
    private final @Nullable Supplier<ConfigSnapshot> config;
    private final List<String> waiting = new ArrayList<>();
    private boolean flushing;

    public AdminAlerts(Scheduler scheduler,
            Webhooks webhooks,
            Supplier<ConfigSnapshot> config) {
        this.scheduler = scheduler;
        this.webhooks = webhooks;
        this.config = config;
    }

    private AdminAlerts() {
        this.scheduler = null;
        this.webhooks = Webhooks.NONE;
        this.config = null;
    }

    /** Queue one debug line; the batch flushes once the gather delay has passed. */
    public void alert(String key, String... placeholders) {
        Supplier<ConfigSnapshot> source = config;
        Scheduler sched = scheduler;
        if (source == null || sched == null) {
            return;
        }
        ConfigSnapshot snap = source.get();
        // Without a channel, drop without queuing: a silent server must not
        // accumulate lines it was never going to send.
        if (snap.secrets().adminWebhook().isEmpty()) {
            return;
        }
        String line = snap.messages().text(key, placeholders);
        boolean schedule;
        synchronized (waiting) {
            waiting.add(line);
            schedule = !flushing;
            flushing = true;
        }
        if (schedule) {
            sched.runGlobalLater(GATHER, this::flush);
        }
    }

    /** Post everything queued since the last flush, split to the length cap. */
    public void flush() {
        Supplier<ConfigSnapshot> source = config;
        if (source == null) {
            return;
        }
        List<String> batch;
        synchronized (waiting) {
            batch = List.copyOf(waiting);
            waiting.clear();
            flushing = false;
        }
        Optional<URI> url = source.get().secrets().adminWebhook();
        if (url.isEmpty()) {
            return;
        }
        for (String body : posts(batch)) {
            webhooks.post(url.get(), body);
        }
    }

    /**
     * Packs queued lines into posts of at most {@link #MAX_POST} characters,
     * in order. A single oversize line is truncated rather than dropped.
     */
    static List<String> posts(List<String> lines) {
        List<String> posts = new ArrayList<>();
        StringBuilder post = new StringBuilder();
        for (String line : lines) {
            String clipped = line.length() > MAX_POST
                    ? line.substring(0, MAX_POST - 1) + "…"
                    : line;
            if (!post.isEmpty() && post.length() + 1 + clipped.length() > MAX_POST) {
                posts.add(post.toString());
                post.setLength(0);
            }
            if (!post.isEmpty()) {
                post.append('\n');
            }
            post.append(clipped);
        }
        if (!post.isEmpty()) {
            posts.add(post.toString());
        }
        return posts;
    }
}
