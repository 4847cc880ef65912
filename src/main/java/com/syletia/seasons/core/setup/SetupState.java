/*
 * Holds the setup wizard's persisted state as an immutable record and converts it to and from JSON
 * through the Gson configuration loader. Each with-method and each state change returns a new
 * instance with one part changed, and the compact constructor takes unmodifiable copies of the
 * maps and the list. encode writes steps and answers in key order so the output is stable. decode
 * rejects any format version but 1 and falls back to defaults for missing fields.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.gson.GsonConfigurationLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * {@code setup.json}: the wizard's state — whether setup is running, enforce on/off, per-step
 * answers, when it finished, whether the hint was given, and the checkpoints taken.
 */
public record SetupState(
        boolean setup,
        boolean enforce,
        Map<String, String> steps,
        Map<String, String> answers,
        Optional<Instant> finishedAt,
        boolean hinted,
        List<SetupState.Checkpoint> checkpoints) {

    /**
     * Written as format-version by encode; decode accepts only this exact value.
     */
    public static final int FORMAT_VERSION = 1;

    /** A named checkpoint: when it was taken and a block count. */
    public record Checkpoint(String name, Instant at, long blocks) {}

    /**
     * Map.copyOf and List.copyOf throw NullPointerException on null keys, values or elements, so a
     * null step or answer fails here. The copies also stop a caller's later edits from reaching
     * the record.
     */
    public SetupState {
        steps = Map.copyOf(steps);
        answers = Map.copyOf(answers);
        checkpoints = List.copyOf(checkpoints);
    }

    /** The state a brand-new server starts the wizard with. */
    public static SetupState fresh() {
        // Setup is running with enforce off and nothing recorded yet.
        return new SetupState(true, false, Map.of(), Map.of(), Optional.empty(), false, List.of());
    }

    /** The state for a server where setup is not running. */
    public static SetupState already() {
        return new SetupState(false, false, Map.of(), Map.of(), Optional.empty(), false, List.of());
    }

    /**
     * Replaces any earlier entry for the same id. The copy is built in a mutable TreeMap because
     * the record's own map is unmodifiable.
     */
    public SetupState withStep(String id, String how) {
        Map<String, String> next = new TreeMap<>(steps);
        next.put(id, how);
        return new SetupState(setup, enforce, next, answers, finishedAt, hinted, checkpoints);
    }

    public SetupState withAnswer(String id, String answer) {
        Map<String, String> next = new TreeMap<>(answers);
        next.put(id, answer);
        return new SetupState(setup, enforce, steps, next, finishedAt, hinted, checkpoints);
    }

    public SetupState withEnforce(boolean next) {
        return new SetupState(setup, next, steps, answers, finishedAt, hinted, checkpoints);
    }

    /** The one-time hint, delivered or skipped. */
    public SetupState withHinted() {
        return new SetupState(setup, enforce, steps, answers, finishedAt, true, checkpoints);
    }

    /** The wizard finished: setup and enforce turn off, the finish time is recorded and the hint counts as given. */
    public SetupState finished(Instant at) {
        // The hint is set to given whatever its earlier value was, and steps, answers and
        // checkpoints are kept.
        return new SetupState(false, false, steps, answers, Optional.of(at), true, checkpoints);
    }

    /**
     * Enforce is forced off, and finishedAt and the recorded steps are kept. If every step already
     * has an entry, SetupWizard.current therefore returns REVIEW.
     */
    public SetupState reopened() {
        return new SetupState(true, false, steps, answers, finishedAt, hinted, checkpoints);
    }

    public SetupState withCheckpoints(List<Checkpoint> next) {
        return new SetupState(setup, enforce, steps, answers, finishedAt, hinted, next);
    }

    /**
     * Returns the first checkpoint with that name. withCheckpoints does not remove duplicate
     * names.
     */
    public Optional<Checkpoint> checkpoint(String name) {
        return checkpoints.stream().filter(c -> c.name().equals(name)).findFirst();
    }

    /** The persisted form, JSON indented by two spaces. */
    String encode() {
        try {
            StringWriter out = new StringWriter();
            // The sink is a StringWriter, so the JSON ends up in memory and is returned instead of
            // being written to disk.
            GsonConfigurationLoader loader = GsonConfigurationLoader.builder()
                    .indent(2)
                    .sink(() -> new BufferedWriter(out))
                    .build();
            ConfigurationNode node = loader.createNode();
            node.node("format-version").set(FORMAT_VERSION);
            node.node("setup").set(setup);
            node.node("enforce").set(enforce);
            // Map.copyOf gives no defined iteration order, so the entries are sorted again here to
            // make the saved key order repeatable.
            for (Map.Entry<String, String> e : new TreeMap<>(steps).entrySet()) {
                node.node("steps", e.getKey()).set(e.getValue());
            }
            for (Map.Entry<String, String> e : new TreeMap<>(answers).entrySet()) {
                node.node("answers", e.getKey()).set(e.getValue());
            }
            // When there is no finish time the key is left out, and decode reads an absent key
            // back as empty.
            if (finishedAt.isPresent()) node.node("finishedAt").set(finishedAt.get().toString());
            node.node("hinted").set(hinted);
            // Checkpoints are appended as list elements in list order, with instants written as
            // ISO-8601 text by Instant.toString.
            for (Checkpoint c : checkpoints) {
                ConfigurationNode at = node.node("checkpoints").appendListNode();
                at.node("name").set(c.name());
                at.node("at").set(c.at().toString());
                at.node("blocks").set(c.blocks());
            }
            loader.save(node);
            return out.toString();
        }
        catch (IOException e)
        {
            // The only sink is in memory, so IOException is rethrown as an unchecked exception.
            throw new IllegalStateException("The setup state can't be encoded", e);
        }
    }

    static SetupState decode(final String json) throws IOException
    {
        ConfigurationNode node = GsonConfigurationLoader.builder()
                .source(() -> new BufferedReader(new StringReader(json)))
                .build()
                .load();
        // A missing format-version reads as 0 and is rejected the same way as a newer version.
        int version = node.node("format-version").getInt(0);
        if (version < 1 || version > 1) throw new IOException("setup.json has format " + version + ", newer than this Seasons reads");
        List<Checkpoint> checkpoints = new ArrayList<>();
        // Missing checkpoint fields fall back to an empty name, the epoch and 0 blocks. Malformed
        // instant text makes Instant.parse throw DateTimeParseException, which is unchecked.
        for (ConfigurationNode c : node.node("checkpoints").childrenList()) {
            checkpoints.add(new Checkpoint(
                    c.node("name").getString(""),
                    Instant.parse(c.node("at").getString(Instant.EPOCH.toString())),
                    c.node("blocks").getLong(0)));
        }
        // With no default, getString returns null when the key is absent, and that null selects
        // the empty Optional below.
        String finished = node.node("finishedAt").getString();
        return new SetupState(
                node.node("setup").getBoolean(false),
                node.node("enforce").getBoolean(false),
                strings(node.node("steps")),
                strings(node.node("answers")),
                finished == null ? Optional.<Instant>empty() : Optional.of(Instant.parse(finished)),
                node.node("hinted").getBoolean(false),
                checkpoints);
    }

    private static Map<String, String> strings(ConfigurationNode node)
    {
        Map<String, String> out = new TreeMap<>();
        // Keys are turned into text with String.valueOf, and each value is read as a string with
        // an empty-string default.
        node.childrenMap().forEach((key, value) -> out.put(String.valueOf((Object) key), value.getString("")));
        return out;
    }
}
