/*
 * Keeps one on-screen progress bar per pending clock, keyed by its target, and sends a countdown
 * alert to every online player in each clock's last ten whole seconds. Each call to show takes the
 * full list of clocks still pending, and bars are created, updated or hidden to match it, so the
 * whole list must be passed on every call. clear tears all of it down.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;
import com.syletia.seasons.core.port.ProgressBar;
import com.syletia.seasons.core.season.HumanTime;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.LongFunction;
import java.util.stream.Collectors;

/**
 * Progress bars counting down to pending moments. In the last ten seconds the number of seconds
 * left goes out to everyone online, with a subtitle saying what it counts.
 */
final class CountdownBars {

  /** How many seconds before a moment the number goes out. */
  static final int TITLE_SECONDS = 10;

  /** One clock's bar: its key, its endpoints, and its words. */
  record Pending(String target, Instant from, Instant at, BarText bar) {}

  /** The words one clock's bar shows. */
  interface BarText {
    /** The bar's title with the time left filled in. */
    Message with(String shape);

    /** What the bar counts, shown under the number in the last ten seconds. */
    Message subtitle();
  }

  private final Players players;
  private final LongFunction<Message> second;

  private final Map<String, ProgressBar> bars = new HashMap<>();
  /**
   * Per target, the last whole-second number sent, so repeated calls within the same second send
   * nothing new.
   */
  private final Map<String, Long> titled = new HashMap<>();

  CountdownBars(Players players, LongFunction<Message> second) {
    this.players = players;
    this.second = second;
  }

  /** Sets every pending clock's bar to the present, and sends the number through the final ten seconds. */
  void show(List<Pending> pending, Instant now) {
    Set<String> live = pending.stream().map(Pending::target).collect(Collectors.toSet());

    // Bars of clocks that are no longer pending come down
    bars.entrySet()
        .removeIf(
            entry -> {
              if (live.contains(entry.getKey())) {
                return false;
              }
              entry.getValue().hide();
              return true;
            });
    // Forgetting dropped targets lets a clock under the same key count down afresh if it comes
    // back.
    titled.keySet().retainAll(live);

    for (Pending each : pending) {
      Duration left = Duration.between(now, each.at());
      // A passed moment shows as zero time left rather than as a negative clock.
      if (left.isNegative()) {
        left = Duration.ZERO;
      }
      long length = Duration.between(each.from(), each.at()).toMillis();
      // The bar shows the share of the wait still left: a wait from 0s to 60s seen at 15s gives
      // 45000 / 60000 = 0.75; a zero-length or backwards wait shows an empty bar.
      float progress =
          length <= 0 ? 0f : Math.clamp((float) left.toMillis() / length, 0f, 1f);
      Message title = each.bar().with(HumanTime.clock(left));

      ProgressBar bar = bars.get(each.target());
      if (bar == null) {
        bars.put(each.target(), players.showProgressBar(title, progress));
      } else {
        bar.update(title, progress);
      }

      // Rounds up to whole seconds: 9.2s left counts as 10 and 0.4s as 1, so exactly zero is the
      // only value under 1.
      long seconds = (left.toMillis() + 999) / 1_000;
      if (seconds < 1 || seconds > TITLE_SECONDS) {
        continue;
      }
      // The number goes out once per whole second
      if (Optional.ofNullable(titled.get(each.target())).equals(Optional.of(seconds))) {
        continue;
      }
      titled.put(each.target(), seconds);
      Message number = second.apply(seconds);
      for (PlayerRef player : players.online()) {
        players.alert(player.id(), number, each.bar().subtitle());
      }
    }
  }

  /** Hides and forgets every bar. */
  void clear() {
    bars.values().forEach(ProgressBar::hide);
    bars.clear();
    titled.clear();
  }
}
