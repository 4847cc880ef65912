/*
 * Bundles everything the world picker shows in one record: past lands, zone outlines, patches,
 * strongholds, pins with their verdicts, the current round and result, preview usage and the
 * caller's permissions. Six lists are copied here, and the nested ZoneOutline, Round and You
 * records copy their own collections. you is empty for an anonymous reader, while round, winner
 * and accepted are empty when there is nothing to show.
 */
package com.syletia.seasons.api;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The world picker: past seasons' lands, zones, patches and strongholds,
 * every pin, the current round and result, and what the signed-in player
 * may do.
 */
public record PickerView(
        int season,
        boolean open,
        boolean pinning,
        Instant opened,
        List<Integer> ring,
        List<Land> lands,
        List<ZoneOutline> zones,
        List<Patch> patches,
        /** Known strongholds. */
        List<Point> strongholds,
        /** Every pin. */
        List<Pin> pins,
        Optional<Round> round,
        Optional<String> winner,
        Optional<Instant> accepted,
        /** The caller's view; absent for an anonymous reader. */
        Optional<You> you,
        Previews previews,
        String gameVersion,
        Optional<String> focus,
        String presenterView) {

    /**
     * Each copy throws NullPointerException on a null list or a null element; order and duplicates
     * are kept.
     */
    public PickerView {
        ring = List.copyOf(ring);
        lands = List.copyOf(lands);
        zones = List.copyOf(zones);
        patches = List.copyOf(patches);
        strongholds = List.copyOf(strongholds);
        pins = List.copyOf(pins);
    }

    /** A point in x/z coordinates. */
    public record Point(int x, int z) {}

    /** One season's land, and the versions it was made with. */
    public record Land(int season, int x, int z, int radius, String versions) {}

    /** One zone's outline as a list of corners. */
    public record ZoneOutline(String zone, String label, List<Point> corners) {

        /**
         * corners is copied the same way and keeps the order given.
         */
        public ZoneOutline {
            corners = List.copyOf(corners);
        }
    }

    /** One rectangular patch. */
    public record Patch(String kind, int minX, int minZ, int maxX, int maxZ) {}

    /** One pin, with its verdict, preview state and votes. */
    public record Pin(String id, String name, int x, int z, Optional<PlayerName> owner,
                      boolean suggested, PickerVerdict verdict, Optional<String> bypass,
                      String preview, int previewDone, int previewTotal,
                      Optional<String> previewVersion,
                      int votes) {}

    /** A voting round: its candidates, counts, voters and outcome. */
    public record Round(int number, String kind, String method, List<String> candidates,
                        java.util.Map<String, Integer> counts, List<String> voters,
                        Optional<Instant> endsAt, boolean closed,
                        List<String> through,
                        /** The round's winner, when there is one. */
                        Optional<String> winner,
                        boolean tie) {

        /**
         * Map.copyOf rejects null keys and null values, so every count must be a non-null Integer.
         * The three lists are copied like the others.
         */
        public Round {
            candidates = List.copyOf(candidates);
            counts = java.util.Map.copyOf(counts);
            voters = List.copyOf(voters);
            through = List.copyOf(through);
        }
    }

    /** What the signed-in player may do. */
    public record You(boolean mayTakePart, int pinsLeft, List<String> ballot, boolean moderator) {

        /**
         * ballot becomes unmodifiable and must hold no nulls.
         */
        public You {
            ballot = List.copyOf(ballot);
        }
    }

    /** Preview usage: how many were used, the budget, and whether one is running. */
    public record Previews(int used, int budget, boolean busy) {}
}
