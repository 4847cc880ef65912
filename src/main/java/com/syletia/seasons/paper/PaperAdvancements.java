/*
 * Implements the advancement port over a Paper server by reading and changing players' live
 * advancement progress and by parsing saved advancement JSON for players not in memory. Most
 * methods walk the full advancement list from all() and filter out entries without display data,
 * and often recipe advancements too, before building plain maps of advancement keys to criteria.
 * award and the two PlayerAdvancementDoneEvent handlers share the restoring set: while progress is
 * restored, completion messages are cleared and the milestone listener is not called. The listener
 * itself is set later through milestones, and completions are ignored until then.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.AdvancementSnapshot;
import com.syletia.seasons.core.port.Advancements;
import com.syletia.seasons.core.port.Milestones;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.lib.gson.JsonParser;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.jspecify.annotations.Nullable;

/**
 * {@link Advancements} over a Paper server. Progress is applied per criterion through
 * {@link AdvancementProgress#awardCriteria}.
 */
final class PaperAdvancements implements Advancements, Listener {

    /**
     * Prefix of the key path that marks recipe-unlock advancements; stored() matches it after a
     * colon against full keys, isRecipe against the path alone.
     */
    private static final String RECIPES = "recipes/";

    private final Server server;
    private final PaperPlayers players;
    private final Path worldFolder;
    /**
     * UUIDs of players whose progress award is writing right now; the set is only non-empty inside
     * award's try block.
     */
    private final Set<UUID> restoring = new HashSet<>();

    /**
     * Null until milestones() is called; onCompleted does nothing while it is null.
     */
    private @Nullable Milestones milestones;

    PaperAdvancements(final Server server, final PaperPlayers players, final Path worldFolder) {
        this.server = server;
        this.players = players;
        this.worldFolder = worldFolder;
    }

    /**
     * Lists advancements that have display data and are not recipes, each with its key, plain-text
     * title, optional parent key, criteria names and hidden flag, in server iteration order.
     */
    @Override
    public List<Spec> catalogue() {
        final List<Spec> list = new ArrayList<>();
        for (final var advancement : this.all()) {
            final var display = advancement.getDisplay();
            if (display == null || PaperAdvancements.isRecipe(advancement)) {
                continue;
            }

            final var parent = advancement.getParent();
            list.add(new Spec(
                advancement.getKey().asString(),
                PlainTextComponentSerializer.plainText().serialize(display.title()),
                Optional.ofNullable(parent).map(p -> p.getKey().asString()),
                List.copyOf(advancement.getCriteria()),
                display.isHidden()));
        }

        return list;
    }

    @Override
    public List<String> biomes() {
        final List<String> ids = new ArrayList<>();
        for (final var biome : RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME)) {
            ids.add(biome.key().asString());
        }

        ids.sort(null);
        return ids;
    }

    /**
     * Throws IllegalStateException if the player is offline. Advancements with no awarded criteria
     * are left out of the awarded map, while done is tracked on its own.
     */
    @Override
    public Progress progress(final PlayerId id) {
        final var player = this.online(id);
        final Map<String, Set<String>> awarded = new HashMap<>();
        final Set<String> done = new HashSet<>();
        for (final var advancement : this.all()) {
            if (advancement.getDisplay() == null || PaperAdvancements.isRecipe(advancement)) {
                continue;
            }

            final var progress = PaperAdvancements.progress(player, advancement);
            final var criteria = Set.copyOf(progress.getAwardedCriteria());
            if (!criteria.isEmpty()) {
                awarded.put(advancement.getKey().asString(), criteria);
            }

            if (progress.isDone()) {
                done.add(advancement.getKey().asString());
            }
        }

        return new Progress(awarded, done);
    }

    /**
     * Tries the players/advancements file first and the older advancements file second, and reads
     * only the first path that is a regular file. If that file fails to read or parse, the result
     * is empty and the other path is not tried.
     */
    @Override
    public Optional<Progress> stored(final PlayerId id) {
        for (final var file : List.of(
            this.worldFolder.resolve("players/advancements/" + id.uuid() + ".json"),
            this.worldFolder.resolve("advancements/" + id.uuid() + ".json"))) {
            if (!Files.isRegularFile(file)) {
                continue;
            }

            try {
                final var root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                final Map<String, Set<String>> awarded = new HashMap<>();
                final Set<String> done = new HashSet<>();
                for (final var entry : root.entrySet()) {
                    // Skips top-level entries that are not objects, such as a plain data-version
                    // number, and recipe entries whose key has ":recipes/" in it.
                    if (!entry.getValue().isJsonObject() || entry.getKey().contains(":" + RECIPES)) {
                        continue;
                    }

                    final var one = entry.getValue().getAsJsonObject();
                    final var criteria = one.getAsJsonObject("criteria");
                    // Only the criteria names are kept; the timestamps stored as their values are
                    // discarded.
                    if (criteria != null && !criteria.isEmpty()) {
                        awarded.put(entry.getKey(), Set.copyOf(criteria.keySet()));
                    }

                    // A missing "done" field counts as not done.
                    if (one.has("done") && one.get("done").getAsBoolean()) {
                        done.add(entry.getKey());
                    }
                }

                return Optional.of(new Progress(awarded, done));
            } catch (final IOException | RuntimeException ignored) {
                // corrupt or unreadable file
                return Optional.empty();
            }
        }

        return Optional.empty();
    }

    /**
     * Keys of every advancement counted() accepts, in server iteration order. Recipe advancements
     * are not filtered out separately here.
     */
    @Override
    public List<String> visible() {
        final List<String> ids = new ArrayList<>();
        for (final var advancement : this.all()) {
            if (PaperAdvancements.counted(advancement)) {
                ids.add(advancement.getKey().asString());
            }
        }

        return ids;
    }

    /**
     * Unlike progress, this returns an empty map for an offline player instead of throwing, and it
     * keeps recipe advancements that have display data.
     */
    @Override
    public Map<String, Set<String>> awarded(final PlayerId id) {
        final Map<String, Set<String>> awarded = new HashMap<>();
        this.players.player(id).ifPresent(player -> {
            for (final var advancement : this.all()) {
                if (advancement.getDisplay() == null) {
                    continue;
                }

                final var criteria = PaperAdvancements.progress(player, advancement)
                    .getAwardedCriteria()
                    .stream()
                    .collect(Collectors.toUnmodifiableSet());
                if (!criteria.isEmpty()) {
                    awarded.put(advancement.getKey().asString(), criteria);
                }
            }
        });

        return awarded;
    }

    /**
     * The completed and visible counts are taken before the recipe filter, so excluding recipes
     * changes only the awarded map and not the totals. An awarded criterion with no recorded date
     * is given Instant.EPOCH.
     */
    @Override
    public AdvancementSnapshot snapshot(final PlayerId id, final boolean includeRecipes) {
        final var player = this.online(id);
        // Both map levels are LinkedHashMaps, so the snapshot keeps server iteration order and the
        // order of the awarded criteria.
        final Map<String, Map<String, Instant>> awarded = new LinkedHashMap<>();
        int completed = 0;
        int visible = 0;
        for (final var advancement : this.all()) {
            final var counted = PaperAdvancements.counted(advancement);
            final var progress = PaperAdvancements.progress(player, advancement);
            if (counted) {
                visible++;
                if (progress.isDone()) {
                    completed++;
                }
            }

            if (!includeRecipes && PaperAdvancements.isRecipe(advancement)) {
                continue;
            }

            final Map<String, Instant> criteria = new LinkedHashMap<>();
            for (final var criterion : progress.getAwardedCriteria()) {
                final var at = progress.getDateAwarded(criterion);
                criteria.put(criterion, at == null ? Instant.EPOCH : at.toInstant());
            }

            if (!criteria.isEmpty()) {
                awarded.put(advancement.getKey().asString(), criteria);
            }
        }

        return new AdvancementSnapshot(awarded, completed, visible);
    }

    /**
     * Throws if the player is offline. With includeRecipes false, recipe advancements keep their
     * progress and every other advancement loses all awarded criteria.
     */
    @Override
    public void revokeAll(final PlayerId id, final boolean includeRecipes) {
        final var player = this.online(id);
        for (final var advancement : this.all()) {
            if (!includeRecipes && PaperAdvancements.isRecipe(advancement)) {
                continue;
            }

            final var progress = PaperAdvancements.progress(player, advancement);
            // The loop runs over a copy, so revoking a criterion cannot change the collection
            // being iterated.
            for (final var criterion : List.copyOf(progress.getAwardedCriteria())) {
                progress.revokeCriteria(criterion);
            }
        }
    }

    @Override
    public void award(final PlayerId id, final Map<String, Map<String, Instant>> criteria) {
        final var player = this.online(id);
        // While restoring, the completion announcement and the milestone callback are suppressed.
        this.restoring.add(player.getUniqueId());
        try {
            criteria.forEach((key, awarded) -> {
                final var advancement = Optional.ofNullable(NamespacedKey.fromString(key))
                    .map(this.server::getAdvancement);
                advancement.ifPresent(a -> {
                    final var progress = PaperAdvancements.progress(player, a);
                    awarded.keySet().forEach(progress::awardCriteria);
                });
            });
        } finally {
            // Removed in finally, so an exception while awarding does not leave the player's
            // completions muted for good.
            this.restoring.remove(player.getUniqueId());
        }
    }

    /** Sets the listener that receives completed advancements. */
    void milestones(final Milestones listener) {
        this.milestones = listener;
    }

    /**
     * MONITOR runs after HIGHEST, so by now onDone has already cleared the message for restored
     * progress. This handler also skips restored progress, recipes, advancements without display
     * data and the time before a listener is set.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onCompleted(final PlayerAdvancementDoneEvent event) {
        final var listening = this.milestones;
        final var advancement = event.getAdvancement();
        final var display = advancement.getDisplay();
        if (listening == null || display == null || PaperAdvancements.isRecipe(advancement)
            || this.restoring.contains(event.getPlayer().getUniqueId())) {
            return;
        }

        listening.advancementDone(
            new PlayerId(event.getPlayer().getUniqueId()),
            advancement.getKey().asString(),
            PlainTextComponentSerializer.plainText().serialize(display.title()));
    }

    /** Hides the completion announcement while progress is being restored. */
    @EventHandler(priority = EventPriority.HIGHEST)
    void onDone(final PlayerAdvancementDoneEvent event) {
        // Setting the message to null stops the completion broadcast only for completions that
        // happen while award is running for this player.
        if (this.restoring.contains(event.getPlayer().getUniqueId())) {
            event.message(null);
        }
    }

    @Override
    public void forgetRecipes(final PlayerId id) {
        final var player = this.online(id);
        // Undiscovers every recipe the player currently has in one call.
        player.undiscoverRecipes(player.getDiscoveredRecipes());
    }

    private static boolean isRecipe(final org.bukkit.advancement.Advancement advancement) {
        // Compares only the key path, so "minecraft:recipes/misc/torch" counts as a recipe
        // whatever its namespace.
        return advancement.getKey().getKey().startsWith(PaperAdvancements.RECIPES);
    }

    private static AdvancementProgress progress(
        final Player player, final org.bukkit.advancement.Advancement advancement) {
        return player.getAdvancementProgress(advancement);
    }

    /**
     * Used by the methods that need a live player; an offline id throws IllegalStateException with
     * the id in the message.
     */
    private Player online(final PlayerId id) {
        return this.players.player(id).orElseThrow(() -> new IllegalStateException(id + " is offline"));
    }

    /**
     * Copies the server's advancement iterator into a list so callers can use for-each over it;
     * each call builds a new list.
     */
    private List<org.bukkit.advancement.Advancement> all() {
        final List<org.bukkit.advancement.Advancement> all = new ArrayList<>();
        final var it = this.server.advancementIterator();
        while (it.hasNext()) {
            all.add(it.next());
        }

        return all;
    }

    /** Whether the advancement has display data and is not hidden. */
    private static boolean counted(final org.bukkit.advancement.Advancement advancement) {
        final var display = advancement.getDisplay();
        return display != null && !display.isHidden();
    }

}
