/*
 * Holds one season picker's whole state as an immutable record tree: pins, voting rounds with
 * their ballots, the decided winner, the preview budget and the open and closed times. Every
 * change goes through a with method or Pin and Round helpers, and each returns a new copy, so old
 * states stay valid. toJson writes the tree as a JSON object, and fromJson reads it back, filling
 * in defaults for absent keys. A closed round's outcome is never written. It is counted again from
 * the stored ballots on load.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.api.PlayerName;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * The whole state of a season picker: its pins, voting rounds, the decided winner and the
 * preview budget. Instances are immutable; the {@code with...} methods return changed copies.
 * {@link #toJson()} and {@link #fromJson(JsonObject)} convert it to and from its stored form.
 */
public record PickerState(
      int season,
      Instant opened,
      String openedBy,
      boolean pinning,
      List<Pin> pins,
      List<Round> rounds,
      Optional<Decision> winner,
      Optional<Instant> accepted,
      int previewBudget,
      Optional<Instant> closed,
      Optional<String> confirmedVersion) {

   /**
    * Copying the lists makes later changes to the caller's lists invisible here. List.copyOf also
    * rejects a null list or null elements.
    */
   public PickerState {
      pins = List.copyOf(pins);
      rounds = List.copyOf(rounds);
   }

   /** A fresh picker: everyone may pin, and no votes, rounds or previews yet. */
   public static PickerState open(int season, Instant at, String by, int budget) {
      // A new picker starts with pinning allowed and no winner, acceptance, closing time or
      // confirmed version.
      return new PickerState(season, at, by, true, List.of(), List.of(),
            Optional.empty(), Optional.empty(), budget, Optional.empty(), Optional.empty());
   }

   /**
    * The picker runs until a closing time is set. withClosed sets that time and also turns pinning
    * off.
    */
   public boolean running() {
      return closed.isEmpty();
   }

   /** Pins still standing: not removed, not folded into another. */
   public List<Pin> standing() {
      // A pin that was merged or removed stays in pins for the record but is left out here, so
      // voting only sees the live ones.
      return pins.stream().filter(p -> p.mergedInto().isEmpty() && !p.removed()).toList();
   }

   public Optional<Pin> pin(String id) {
      // Returns the first pin with this id. withPin replaces by id, so ids stay unique when pins
      // are added that way.
      return pins.stream().filter(p -> p.id().equals(id)).findFirst();
   }

   public Optional<Round> voting() {
      // Only the last round is checked. If it has a closing time, no vote is in progress, even
      // when an earlier round is still open.
      return rounds.isEmpty() || rounds.getLast().closed().isPresent()
            ? Optional.empty() : Optional.of(rounds.getLast());
   }

   public Optional<Round> lastRound() {
      return rounds.isEmpty() ? Optional.empty() : Optional.of(rounds.getLast());
   }

   /**
    * Takes the largest number after the first character of any id, whatever that character is, and
    * adds one. For pins p1, p4 and s7 the result is p8, and with no pins it is p1.
    */
   public String nextPinId() {
      int most = 0;
      for (Pin pin : pins) {
         try {
            most = Math.max(most, Integer.parseInt(pin.id().substring(1)));
         } catch (NumberFormatException skip) { // ids without a number after the prefix are skipped
         }
      }
      return "p" + (most + 1);
   }

   /**
    * Starts from the number of suggested pins and counts up until an s id is free. For suggested
    * pins s1 and s3, the count is 2, so s3 is tried first, found taken, and s4 is returned.
    */
   public String nextSuggestionId() {
      long count = pins.stream().filter(Pin::suggested).count();
      String id;
      do {
         count++;
         id = "s" + count;
      } while (pin(id).isPresent());
      return id;
   }

   /** A copy with the pins replaced wholesale. */
   public PickerState withPins(List<Pin> next) {
      // Passing the list through the canonical constructor copies it again, so the caller may keep
      // changing its own list.
      return new PickerState(season, opened, openedBy, pinning, next, rounds, winner,
            accepted, previewBudget, closed, confirmedVersion);
   }

   /**
    * Builds a new list in which a pin with the same id takes the old one's place in the order. If
    * no pin has that id, the new one goes at the end.
    */
   public PickerState withPin(Pin pin) {
      List<Pin> next = new ArrayList<>();
      boolean found = false;
      for (Pin p : pins) {
         if (p.id().equals(pin.id())) {
            next.add(pin);
            found = true;
         } else {
            next.add(p);
         }
      }
      if (!found) next.add(pin);
      return withPins(next);
   }

   /** A copy with the named pin altered in place, or this, if nothing bears the name. */
   public PickerState mapPin(String id, UnaryOperator<Pin> change) {
      // Returns this same instance when no pin has the id, so callers can tell nothing changed by
      // comparing references.
      return pin(id).map(p -> withPin(change.apply(p))).orElse(this);
   }

   public PickerState withPinning(boolean open) {
      return new PickerState(season, opened, openedBy, open, pins, rounds, winner,
            accepted, previewBudget, closed, confirmedVersion);
   }

   public PickerState withRounds(List<Round> next) {
      return new PickerState(season, opened, openedBy, pinning, pins, next, winner,
            accepted, previewBudget, closed, confirmedVersion);
   }

   /** A copy with this round replacing the last one if it has the same number, else appended. */
   public PickerState withRound(Round round) {
      List<Round> next = new ArrayList<>(rounds);
      // Only the last round can be replaced. A round whose number matches an earlier round but not
      // the last one is appended as a new entry.
      if (!next.isEmpty() && next.getLast().number() == round.number()) {
         next.set(next.size() - 1, round);
      } else {
         next.add(round);
      }
      return withRounds(next);
   }

   public PickerState withWinner(Optional<Decision> next) {
      return new PickerState(season, opened, openedBy, pinning, pins, rounds, next,
            accepted, previewBudget, closed, confirmedVersion);
   }

   public PickerState withAccepted(Instant at) {
      return new PickerState(season, opened, openedBy, pinning, pins, rounds, winner,
            Optional.of(at), previewBudget, closed, confirmedVersion);
   }

   public PickerState withBudget(int chunks) {
      return new PickerState(season, opened, openedBy, pinning, pins, rounds, winner,
            accepted, chunks, closed, confirmedVersion);
   }

   public PickerState withConfirmedVersion(String version) {
      return new PickerState(season, opened, openedBy, pinning, pins, rounds, winner,
            accepted, previewBudget, closed, Optional.of(version));
   }

   public PickerState withClosed(Instant at) {
      // Closing also forces pinning to false, so a closed picker never accepts pins even if
      // pinning was open before.
      return new PickerState(season, opened, openedBy, false, pins, rounds, winner,
            accepted, previewBudget, Optional.of(at), confirmedVersion);
   }

   public record Pin(
         String id,
         String name,
         int x,
         int z,
         Optional<PlayerName> owner,
         boolean suggested,
         Instant at,
         Optional<Bypass> bypass,
         Optional<String> mergedInto,
         boolean removed,
         Preview preview) {

      public Pin withName(String next) {
         return new Pin(id, next, x, z, owner, suggested, at, bypass, mergedInto, removed, preview);
      }

      public Pin withBypass(Optional<Bypass> next) {
         return new Pin(id, name, x, z, owner, suggested, at, next, mergedInto, removed, preview);
      }

      public Pin mergedInto(String other) {
         return new Pin(id, name, x, z, owner, suggested, at, bypass, Optional.of(other), removed, preview);
      }

      public Pin asRemoved() {
         return new Pin(id, name, x, z, owner, suggested, at, bypass, mergedInto, true, preview);
      }

      public Pin withPreview(Preview next) {
         return new Pin(id, name, x, z, owner, suggested, at, bypass, mergedInto, removed, next);
      }

      /** The pin as the voters see it: its name, else its coordinates. */
      public String label() {
         // A blank name, including one made only of spaces, falls back to the coordinates. For
         // example, x 120 and z -45 give the label "120, -45".
         return name.isBlank() ? x + ", " + z : name;
      }
   }

   public record Bypass(String reason, String by, Instant at) {
   }

   public enum PreviewState {
      NONE, QUEUED, RENDERING, READY, NO_BUDGET;

      public String id() {
         // This id is the stored form. NO_BUDGET becomes "no-budget", and fromJson matches on
         // these same strings.
         return name().toLowerCase(Locale.ROOT).replace('_', '-');
      }
   }

   public record Preview(PreviewState state, int done, int total, Optional<String> version) {
      /**
       * The default preview for a pin nothing has been generated for: no progress and no version.
       */
      public static final Preview NONE = new Preview(PreviewState.NONE, 0, 0, Optional.empty());
   }

   public enum RoundKind {
      SINGLE, SHORTLIST, FINAL;
      public String id() {
         return name().toLowerCase(Locale.ROOT);
      }
   }

   /** One person's ballot in a round. */
   public record Ballot(UUID player, String name, List<String> choices, Optional<String> byModerator, Instant at) {
      public Ballot {
         choices = List.copyOf(choices);
      }
   }

   /**
    * One vote: the field it was held over, who voted, and — once closed — its outcome.
    *
    * <p>Ballots are held per player and replaced when the same player votes again.
    */
   public record Round(
         int number,
         RoundKind kind,
         Tally.Method method,
         List<String> candidates,
         int through,
         Instant started,
         Optional<Instant> endsAt,
         Optional<Instant> closed,
         Map<UUID, Ballot> ballots,
         Optional<Tally.Outcome> outcome) {

      public Round {
         candidates = List.copyOf(candidates);
         // The insertion-ordered copy keeps ballots in the order they were first cast, and toJson
         // writes them in that order.
         ballots = Collections.unmodifiableMap(new LinkedHashMap<>(ballots));
      }

      public Round withBallot(Ballot ballot) {
         Map<UUID, Ballot> next = new LinkedHashMap<>(ballots);
         // A second ballot from the same player replaces the first. LinkedHashMap keeps the key's
         // original position in the order.
         next.put(ballot.player(), ballot);
         return new Round(number, kind, method, candidates, through, started, endsAt,
               closed, next, outcome);
      }

      public Round withEndsAt(Optional<Instant> at) {
         return new Round(number, kind, method, candidates, through, started, at,
               closed, ballots, outcome);
      }

      public Round closedAt(Instant at, Tally.Outcome counted) {
         return new Round(number, kind, method, candidates, through, started, endsAt,
               Optional.of(at), ballots, Optional.of(counted));
      }

      /** Counts the ballots as they stand. */
      public Tally.Outcome count() {
         // The outcome comes from the choice lists alone. Who voted, moderator marks and times
         // play no part in the count.
         return Tally.count(method, candidates, ballots.values().stream().map(Ballot::choices).toList());
      }
   }

   /** The winning pin, and how and by whom it was decided. */
   public record Decision(String pin, String how, String by, Instant at) {
   }

   public JsonObject toJson() {
      JsonObject o = new JsonObject();
      // The top-level version number marks the layout of this stored form.
      o.addProperty("version", 1);
      o.addProperty("season", season);
      o.addProperty("opened", opened.toString());
      o.addProperty("openedBy", openedBy);
      o.addProperty("pinning", pinning);
      o.addProperty("previewBudget", previewBudget);

      JsonArray ps = new JsonArray();
      for (Pin p : pins) {
         JsonObject po = new JsonObject();
         po.addProperty("id", p.id());
         po.addProperty("name", p.name());
         po.addProperty("x", p.x());
         po.addProperty("z", p.z());
         // Optional parts such as owner, bypass and mergedInto are left out when empty. fromJson
         // checks whether each key is present.
         p.owner().ifPresent(owner -> po.add("owner", player(owner)));
         po.addProperty("suggested", p.suggested());
         po.addProperty("at", p.at().toString());
         p.bypass().ifPresent(b -> {
            JsonObject bo = new JsonObject();
            bo.addProperty("reason", b.reason());
            bo.addProperty("by", b.by());
            bo.addProperty("at", b.at().toString());
            po.add("bypass", bo);
         });
         p.mergedInto().ifPresent(m -> po.addProperty("mergedInto", m));
         // Removed is written only when true. An absent key reads back as false.
         if (p.removed()) po.addProperty("removed", true);
         JsonObject pv = new JsonObject();
         pv.addProperty("state", p.preview().state().id());
         pv.addProperty("done", p.preview().done());
         pv.addProperty("total", p.preview().total());
         p.preview().version().ifPresent(v -> pv.addProperty("version", v));
         po.add("preview", pv);
         ps.add(po);
      }
      o.add("pins", ps);

      JsonArray rs = new JsonArray();
      for (Round r : rounds) {
         JsonObject ro = new JsonObject();
         ro.addProperty("number", r.number());
         ro.addProperty("kind", r.kind().id());
         ro.addProperty("method", r.method().id());
         JsonArray cs = new JsonArray();
         r.candidates().forEach(cs::add);
         ro.add("candidates", cs);
         ro.addProperty("through", r.through());
         ro.addProperty("started", r.started().toString());
         r.endsAt().ifPresent(e -> ro.addProperty("endsAt", e.toString()));
         // The round's outcome is not stored, only its closing time. fromJson counts the ballots
         // again to rebuild the outcome.
         r.closed().ifPresent(e -> ro.addProperty("closed", e.toString()));
         JsonArray bs = new JsonArray();
         for (Ballot b : r.ballots().values()) {
            JsonObject bo = new JsonObject();
            bo.addProperty("player", b.player().toString());
            bo.addProperty("name", b.name());
            JsonArray ch = new JsonArray();
            b.choices().forEach(ch::add);
            bo.add("choices", ch);
            b.byModerator().ifPresent(m -> bo.addProperty("byModerator", m));
            bo.addProperty("at", b.at().toString());
            bs.add(bo);
         }
         ro.add("ballots", bs);
         rs.add(ro);
      }
      o.add("rounds", rs);

      winner.ifPresent(w -> {
         JsonObject wo = new JsonObject();
         wo.addProperty("pin", w.pin());
         wo.addProperty("how", w.how());
         wo.addProperty("by", w.by());
         wo.addProperty("at", w.at().toString());
         o.add("winner", wo);
      });
      accepted.ifPresent(a -> o.addProperty("accepted", a.toString()));
      closed.ifPresent(c -> o.addProperty("closed", c.toString()));
      confirmedVersion.ifPresent(v -> o.addProperty("confirmedVersion", v));
      return o;
   }

   private static JsonObject player(PlayerName p) {
      JsonObject o = new JsonObject();
      o.addProperty("id", p.id().toString());
      o.addProperty("name", p.name());
      return o;
   }

   private static String string(JsonObject o, String key, String fallback) {
      JsonElement e = o.get(key);
      // A missing key or a JSON null both give the fallback. Any other value is read as text.
      return e == null || e.isJsonNull() ? fallback : e.getAsString();
   }

   private static Optional<String> optional(JsonObject o, String key) {
      JsonElement e = o.get(key);
      return e == null || e.isJsonNull() ? Optional.empty() : Optional.of(e.getAsString());
   }

   private static Optional<Instant> instant(JsonObject o, String key) {
      // Text that is present but not an ISO-8601 instant makes Instant.parse throw, and the whole
      // load fails.
      return optional(o, key).map(Instant::parse);
   }

   public static PickerState fromJson(JsonObject o) {
      List<Pin> pins = new ArrayList<>();
      for (JsonElement e : o.getAsJsonArray("pins")) {
         JsonObject p = e.getAsJsonObject();
         Optional<PlayerName> owner = p.has("owner") ? Optional.of(new PlayerName(
               UUID.fromString(p.getAsJsonObject("owner").get("id").getAsString()),
               p.getAsJsonObject("owner").get("name").getAsString())) : Optional.empty();
         Optional<Bypass> bypass = p.has("bypass") ? Optional.of(new Bypass(
               p.getAsJsonObject("bypass").get("reason").getAsString(),
               p.getAsJsonObject("bypass").get("by").getAsString(),
               Instant.parse(p.getAsJsonObject("bypass").get("at").getAsString()))) : Optional.empty();
         // A pin saved without a preview reads as state NONE with 0 of 0 done and no version.
         JsonObject pv = p.has("preview") ? p.getAsJsonObject("preview") : new JsonObject();
         PreviewState state = PreviewState.NONE;
         // The loop compares each state's id with the stored text. Unknown text leaves the state
         // as NONE instead of failing.
         for (PreviewState s : PreviewState.values()) {
            if (s.id().equals(string(pv, "state", "none"))) state = s;
         }
         Preview preview = new Preview(state,
               pv.has("done") ? pv.get("done").getAsInt() : 0,
               pv.has("total") ? pv.get("total").getAsInt() : 0,
               optional(pv, "version"));
         // The id, x, z and at are required. A pin missing any of them makes the load throw.
         pins.add(new Pin(p.get("id").getAsString(),
               string(p, "name", ""),
               p.get("x").getAsInt(),
               p.get("z").getAsInt(),
               owner,
               p.has("suggested") && p.get("suggested").getAsBoolean(),
               Instant.parse(p.get("at").getAsString()),
               bypass,
               optional(p, "mergedInto"),
               p.has("removed") && p.get("removed").getAsBoolean(),
               preview));
      }

      List<Round> rounds = new ArrayList<>();
      for (JsonElement e : o.getAsJsonArray("rounds")) {
         JsonObject r = e.getAsJsonObject();
         List<String> candidates = new ArrayList<>();
         r.getAsJsonArray("candidates").forEach(c -> candidates.add(c.getAsString()));
         Map<UUID, Ballot> ballots = new LinkedHashMap<>();
         for (JsonElement b : r.getAsJsonArray("ballots")) {
            JsonObject bo = b.getAsJsonObject();
            List<String> choices = new ArrayList<>();
            bo.getAsJsonArray("choices").forEach(c -> choices.add(c.getAsString()));
            UUID player = UUID.fromString(bo.get("player").getAsString());
            // The ballots are keyed by player, so if the stored array lists one player twice, the
            // later ballot wins.
            ballots.put(player, new Ballot(player, string(bo, "name", ""), choices,
                  optional(bo, "byModerator"), Instant.parse(bo.get("at").getAsString())));
         }
         // An unknown or missing kind falls back to SINGLE, in the same way as the preview state.
         RoundKind kind = RoundKind.SINGLE;
         for (RoundKind k : RoundKind.values()) {
            if (k.id().equals(string(r, "kind", "single"))) kind = k;
         }
         // An unrecognised method name falls back to ONE_VOTE, and a missing through value to 1.
         Round round = new Round(r.get("number").getAsInt(), kind,
               Tally.Method.of(string(r, "method", "one-vote")).orElse(Tally.Method.ONE_VOTE),
               candidates,
               r.has("through") ? r.get("through").getAsInt() : 1,
               Instant.parse(r.get("started").getAsString()),
               instant(r, "endsAt"),
               Optional.empty(),
               ballots,
               Optional.empty());
         // The round is built open first, so count() can run on it. If a closing time was stored,
         // closedAt then adds that time together with the freshly counted outcome.
         Optional<Instant> closed = instant(r, "closed");
         rounds.add(closed.map(at -> round.closedAt(at, round.count())).orElse(round));
      }

      Optional<Decision> winner = Optional.empty();
      if (o.has("winner")) {
         JsonObject w = o.getAsJsonObject("winner");
         // A winner without how or by reads as decided by "vote" with an empty by. The pin id and
         // time are required.
         winner = Optional.of(new Decision(w.get("pin").getAsString(), string(w, "how", "vote"),
               string(w, "by", ""), Instant.parse(w.get("at").getAsString())));
      }

      // A missing pinning flag reads as false and a missing preview budget as 0, so an incomplete
      // file loads as a picker that takes no pins and generates no previews.
      return new PickerState(o.get("season").getAsInt(),
            Instant.parse(o.get("opened").getAsString()),
            string(o, "openedBy", ""),
            o.has("pinning") && o.get("pinning").getAsBoolean(),
            pins, rounds, winner,
            instant(o, "accepted"),
            o.has("previewBudget") ? o.get("previewBudget").getAsInt() : 0,
            instant(o, "closed"),
            optional(o, "confirmedVersion"));
   }
}
