/*
 * Defines the contract integrations call to read season data, browse the hall, drive the picker
 * and votes, and listen for events. A few methods are abstract and every implementation must
 * supply them. The rest are defaults that complete at once with an empty list, an empty Optional
 * or a NONE constant, so an implementation overrides only what it supports. Write operations
 * default either to a failed future or to a refused PickerReply, so callers must handle both
 * shapes. Events flow through subscribe, and the returned Subscription is the only handle for
 * stopping them.
 */
package com.syletia.seasons.api;

import com.syletia.seasons.api.event.SeasonsEvent;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Seasons' public API.
 *
 * <p>Data calls return a {@link java.util.concurrent.CompletableFuture}.
 */
public interface SeasonsApi {

    /** This API's version ({@code 1.12.0}). */
    String API_VERSION = "1.12.0";

    /** Seasons' version. */
    String version();

    /** This API's version; {@link #API_VERSION} by default. */
    default String apiVersion() {
        // Returns the constant unless an implementation overrides it; it is separate from
        // version(), which the implementation reports for itself.
        return API_VERSION;
    }

    /** The current season, or empty outside one. */
    OptionalInt currentSeason();

    /** The season description, if any. */
    Optional<SeasonView> season();

    /** Players currently online. */
    List<OnlinePlayer> online();

    /** Whether {@code player} is among {@link #online()}. */
    default boolean isOnline(UUID player) {
        // Builds the online() list on every call and scans it, stopping at the first player whose
        // id equals the argument, so the cost grows with the number of players online.
        return online().stream().anyMatch(p -> p.id().equals(player));
    }

    /** A player's profile, if known. */
    CompletableFuture<Optional<PlayerProfile>> profile(UUID player);

    /** A season's gallery, if any. */
    CompletableFuture<Optional<GalleryView>> gallery(int season);

    /** A player's archived season, if any. */
    CompletableFuture<Optional<ArchiveView>> archive(int season, UUID player);

    /** The leaderboards for a season. */
    CompletableFuture<Leaderboards> leaderboards(int season);

    /** The waypoints of every configured marker set. */
    List<WaypointView> waypoints();

    /** Start receiving events; close the handle to stop. */
    Subscription subscribe(Consumer<SeasonsEvent> listener);

    /** Hides or unhides a player on the leaderboards. */
    CompletableFuture<Void> setLeaderboardHidden(UUID player, boolean hidden);

    /** One summary per season; empty by default. */
    default CompletableFuture<List<SeasonSummary>> seasons() {
        // An empty list here cannot be told apart from a server with no seasons yet.
        return CompletableFuture.completedFuture(List.of());
    }

    /** The setup steps and checks; {@link SetupView#NONE} by default. */
    default CompletableFuture<SetupView> setup() {
        return CompletableFuture.completedFuture(SetupView.NONE);
    }

    /** The museum; empty by default. */
    default CompletableFuture<MuseumView> museum() {
        // Both lists of the museum are empty, and a fresh MuseumView is built on every call.
        return CompletableFuture.completedFuture(new MuseumView(List.of(), List.of()));
    }

    /** Pending players; empty by default. */
    default CompletableFuture<List<PendingPlayer>> pending() {
        return CompletableFuture.completedFuture(List.of());
    }

    /** The audit log, at most {@code count} entries; empty by default. */
    default CompletableFuture<List<AuditEntry>> audit(int count) {
        // The count is ignored by this default, since the list is always empty.
        return CompletableFuture.completedFuture(List.of());
    }

    /**
     * The audit log a page at a time. The default asks {@link #audit(int)}
     * for {@code query.count()} entries and leaves the cursor empty.
     */
    default CompletableFuture<AuditPage> audit(AuditQuery query) {
        // Delegates to audit(int) so an implementation that only overrides that method still
        // answers paged queries. A query with count 50 yields audit(50), wrapped as one page with
        // no cursor, so a pager stops after the first page. A failure of the inner future also
        // fails the returned one.
        return audit(query.count()).thenApply(entries -> new AuditPage(entries, Optional.empty()));
    }

    /** The UUID for a name, if known; empty by default. */
    default CompletableFuture<Optional<UUID>> playerId(String name) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The advancement catalogue; {@code EMPTY} by default. */
    default AdvancementCatalogue catalogue() {
        // Returned directly rather than as a future, like online() and waypoints().
        return AdvancementCatalogue.EMPTY;
    }

    /** One player's advancements, if known. */
    default CompletableFuture<Optional<PlayerAdvancements>> advancements(UUID player) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Everyone's advancements. */
    default CompletableFuture<List<PlayerAdvancements>> allAdvancements() {
        return CompletableFuture.completedFuture(List.of());
    }

    /** The firsts claimed in a season. */
    default CompletableFuture<List<FirstClaim>> firsts(int season) {
        return CompletableFuture.completedFuture(List.of());
    }

    // ---- Hall -----

    /** The hall map. */
    default CompletableFuture<HallMap> hallMap() {
        // No hall location and no entries: the first component is an empty Optional and the second
        // an empty list.
        return CompletableFuture.completedFuture(new HallMap(Optional.empty(), List.of()));
    }

    /** One season's hall plan, if any. */
    default CompletableFuture<Optional<HallPlan>> hallPlan(int season) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Figures for each season. */
    default CompletableFuture<List<SeasonFigures>> figures() {
        return CompletableFuture.completedFuture(List.of());
    }

    /** One player's recap of a season, if any. */
    default CompletableFuture<Optional<RecapView>> recap(UUID player, int season) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Hides or unhides a player's recap; fails by default. */
    default CompletableFuture<Void> setRecapHidden(UUID player, boolean hidden) {
        // Completes exceptionally instead of returning a reply, so join() throws a
        // CompletionException and get() an ExecutionException wrapping the
        // UnsupportedOperationException.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Seasons before 1.9"));
    }

    // ---- Picker ---------------------------------

    /** The picker as {@code viewer} sees it; empty when there is none. */
    default CompletableFuture<Optional<PickerView>> picker(Optional<UUID> viewer) {
        // An empty result means either no picker or an implementation without one; the two cannot
        // be told apart.
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The picker's verdict for a column; empty by default. */
    default CompletableFuture<Optional<PickerVerdict>> pickerVerdict(int x, int z) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The picker survey; empty by default. */
    default CompletableFuture<Optional<PickerSurvey>> pickerSurvey() {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Claim a square; the reply says whether it's accepted or why not. */
    default CompletableFuture<PickerReply> pickerPin(UUID player, int x, int z, String name) {
        // Completes normally with a refusal rather than failing, so callers must read the reply.
        // The same refusal comes back from pickerUnpin, pickerVote, pickerModerate and vote when
        // they are not overridden.
        return CompletableFuture.completedFuture(PickerReply.refused("Seasons before 1.10"));
    }

    /** Release a pin. */
    default CompletableFuture<PickerReply> pickerUnpin(UUID player, String pin) {
        return CompletableFuture.completedFuture(PickerReply.refused("Seasons before 1.10"));
    }

    /** Cast the caller's ballot. */
    default CompletableFuture<PickerReply> pickerVote(UUID player, List<String> choices) {
        return CompletableFuture.completedFuture(PickerReply.refused("Seasons before 1.10"));
    }

    /** Moderate the picker. */
    default CompletableFuture<PickerReply> pickerModerate(UUID moderator, String action, List<String> arguments) {
        return CompletableFuture.completedFuture(PickerReply.refused("Seasons before 1.10"));
    }

    // ---- Votes ---------------------------------------

    /** The votes as {@code viewer} sees them. */
    default CompletableFuture<List<VoteView>> votes(Optional<UUID> viewer) {
        return CompletableFuture.completedFuture(List.of());
    }

    /** Cast a vote for an option. */
    default CompletableFuture<PickerReply> vote(UUID player, String vote, String option) {
        return CompletableFuture.completedFuture(PickerReply.refused("Seasons before 1.10"));
    }

    // ---- Live -----------------------------

    /** Passes the dashboard URL, if any; does nothing by default. */
    default void dashboard(Optional<String> url) {}

    /** The live cells of a season. */
    default CompletableFuture<List<LiveCell>> liveCells(int season) {
        return CompletableFuture.completedFuture(List.of());
    }

    /** The hall displays. */
    default CompletableFuture<HallDisplayView> hallDisplays() {
        return CompletableFuture.completedFuture(HallDisplayView.NONE);
    }

    /** A player's live privacy settings, if any. */
    default CompletableFuture<Optional<LivePrivacy>> livePrivacy(UUID player) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** Shows or hides one part of a player's live view; fails by default. */
    default CompletableFuture<LivePrivacy> setLivePrivacy(UUID player, String part, boolean shown) {
        // Fails like setRecapHidden rather than refusing like the picker methods.
        return CompletableFuture.failedFuture(new UnsupportedOperationException("Seasons before 1.12"));
    }

    /** Cancels a listener registered through {@link #subscribe}. */
    interface Subscription extends AutoCloseable {
        /**
         * Redeclares close without a throws clause, so a Subscription used in try-with-resources
         * needs no catch for Exception.
         */
        @Override
        void close();
    }
}
