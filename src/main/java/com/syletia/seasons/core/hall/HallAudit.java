package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Audits Hall actions without flooding the log.
 *
 * <p>The first of a run of equal actions is written at once; repeats are counted while
 * each comes within {@link #WINDOW} of the last, and written as one line once the run goes
 * quiet. Runs are kept in memory only.
 */
public final class HallAudit {

    /** How long a run must stay quiet before its repeats are written up. */
    public static final Duration WINDOW = Duration.ofSeconds(10);

    private final AuditLog audit;
    private final Clock clock;
    private final Map<Key, Run> runs = new HashMap<>();
    public static final String BLOCKED = "hall-blocked";
    public static final String BYPASS = "hall-bypass";
    private final DebugArea area;

    public HallAudit(AuditLog audit, Clock clock) {
        this(audit, clock, DebugArea.HALL);
    }
    public HallAudit(AuditLog audit, Clock clock,
                     DebugArea area) {
        this.audit = audit;
        this.clock = clock;
        this.area = area;
    }

    /** Records one blocked or allowed action, folding repeats into the running one. */
    public void record(String actor, String action, String target, String what, String where) {
        SeasonsLog.debug(area,
                "{} {} {}: {} at {}", actor, action, target, what, where);
        var now = clock.instant();
        flush(now);
        var key = new Key(actor, action, target, what);
        var run = runs.get(key);
        if (run != null) { run.last = now; run.repeats++; return; }
        audit.record(actor, action, target, result(action), what + " at " + where);
        runs.put(key, new Run(now));
    }

    /** Write out every run that has been quiet for {@link #WINDOW}. To be ticked periodically. */
    public void flush() { flush(clock.instant()); }

    /** Write out every pending run regardless of age, for shutdown. */
    public void flushAll() { flush(Instant.MAX); }

    private void flush(Instant now) {
        var it = runs.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var run = entry.getValue();
            if (run.last.plus(WINDOW).isAfter(now)) continue;
            it.remove();
            if (run.repeats > 0) {
                var k = entry.getKey();
                audit.record(k.actor, k.action, k.target, result(k.action),
                        k.what + ", " + run.repeats + " more times");
            }
        }
    }

    private static String result(String action) {
        // A bypass is an allowance, not a denial.
        return action.endsWith("-bypass") ? "allowed" : "denied";
    }

    private record Key(String actor, String action, String target, String what) {}

    private static final class Run {

        private int repeats;
        private Instant last;

        private Run(Instant last) { this.last = last; }
    }
}
