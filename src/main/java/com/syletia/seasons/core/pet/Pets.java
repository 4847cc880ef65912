/*
 * Runs the "pet" command (add, list, remove) and reacts to platform pet events (unload, death,
 * shoulder), keeping each owner's registered pets in their PlayerRecord through PlayerStore.
 * Registering needs all of these: pets enabled, a playing phase, a tamed pet the asker owns within
 * REACH, no zone denial, no chest, and room under the per-player maximum. Once an owner's
 * seasonEntered passes a pet's season, travel loads each due pet in turn, journals the move,
 * brings the pet to the owner on the server thread, and then drops it from the record. Messages go
 * to the owner directly, or are stored as notices for loggedIn. Until bind is called, the season
 * view and the zones veto both report empty.
 */
package com.syletia.seasons.core.pet;

import com.syletia.seasons.core.audit.AuditLog;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.PetEvents;
import com.syletia.seasons.core.port.PetInfo;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Pet registration by command and pet travel: registered pets from an earlier season than the
 * one their owner has entered are brought to the owner.
 */
public final class Pets implements PetEvents {

    public static final String PERMISSION = "seasons.pet";

    /**
     * Distance passed to targetEntity when finding the pet the player looks at; the same number is
     * shown in the "pet.look" reply.
     */
    public static final int REACH = 5;

    private static final Logger LOG = SeasonsLog.get();

    private final Platform platform;
    private final Supplier<ConfigSnapshot> config;
    private final PlayerStore store;
    private final AuditLog audit;
    private final Optional<Journal> journal;
    /**
     * Submits tasks to the platform's global scheduler, so that travel continuations which touch
     * entities, the store and messages run on that thread.
     */
    private final Executor serverThread;
    /**
     * Owners whose travel chain is running; add returning false stops a second chain from starting
     * for the same owner.
     */
    private final Set<PlayerId> travelling = ConcurrentHashMap.newKeySet();

    /**
     * Empty until bind, so add replies "pet.closed" and waiting returns 0 before then.
     */
    private Supplier<Optional<SeasonState>> state = Optional::empty;
    /**
     * Until bind, no zone ever denies.
     */
    private Function<Intent, Optional<Decision>> zones = intent -> Optional.empty();

    public Pets(
            Platform platform,
            Supplier<ConfigSnapshot> config,
            PlayerStore store,
            AuditLog audit,
            Optional<Journal> journal) {
        this.platform = platform;
        this.config = config;
        this.store = store;
        this.audit = audit;
        this.journal = journal;
        this.serverThread = platform.scheduler()::runGlobal;
    }

    /** Binds the season view and the zones veto. */
    public void bind(Supplier<Optional<SeasonState>> state, Function<Intent, Optional<Decision>> zones) {
        this.state = state;
        this.zones = zones;
    }

    public CommandNode command() {
        return CommandNode.literal("pet")
                .permission(PERMISSION)
                .then(CommandNode.literal("add").executes(this::add))
                .then(CommandNode.literal("list").executes(this::list))
                .then(CommandNode.literal("remove")
                        .then(CommandNode.argument("name", ArgumentType.greedy())
                                .executes(this::remove)))
                .build();
    }

    void add(CommandSource source, Arguments args) {
        // player has already replied "pet.player-only" when the source is not a player.
        Optional<PlayerId> asker = player(source);
        if (asker.isEmpty()) {
            return;
        }
        PlayerId owner = asker.get();
        Messages messages = messages();

        if (!config.get().config().pets().enabled()) {
            source.reply(messages.get("pet.disabled"));
            return;
        }
        Optional<SeasonState> current = state.get();
        // Only the Active and Countdown phases allow registering; no season state counts as
        // closed.
        if (current.isEmpty() || !isPlaying(current.get().phase())) {
            source.reply(messages.get("pet.closed"));
            return;
        }

        // Empty when the owner targets nothing within REACH or the targeted entity is not a pet.
        Optional<PetInfo> found = platform
                .players()
                .targetEntity(owner, REACH)
                .flatMap(platform.entities()::pet);
        if (found.isEmpty()) {
            source.reply(messages.get("pet.look", "reach", Integer.toString(REACH)));
            return;
        }
        PetInfo pet = found.get();
        String type = typeName(pet.type());
        if (!pet.tameable()) {
            source.reply(messages.get("pet.not-tameable", "a", article(type), "type", type));
            return;
        }
        if (!pet.tamed()) {
            source.reply(messages.get("pet.wild", "type", type));
            return;
        }
        // A blank or missing custom name falls back to the title-cased type, e.g. "polar_bear" →
        // "polar bear" → "Polar Bear".
        String called = pet.customName().filter(n -> !n.isBlank()).orElse(title(type));
        // Compared as an Optional, so a tamed pet with no owner is also refused as not yours.
        if (!pet.owner().equals(Optional.of(owner))) {
            source.reply(messages.get("pet.not-yours", "name", called));
            return;
        }
        // The zones veto sees the namespaced type. Only a Deny stops registration; an empty result
        // or any other decision lets it go on.
        Optional<Decision> zone = zones.apply(
                new Intent.UseEntity(owner, pet.position(), "minecraft:" + pet.type()));
        // A denial's own message wins, and "pet.locked" is used only when the denial carries none.
        if (zone.isPresent() && zone.get() instanceof Decision.Deny deny) {
            source.reply(deny.message().orElseGet(() -> messages.get("pet.locked", "name", called)));
            return;
        }

        // getOrCreate, so a player with no record yet can still register a first pet.
        PlayerRecord record = store.getOrCreate(owner, name(owner));
        Optional<PlayerRecord.Pet> already = record.pets().stream()
                .filter(p -> p.entity().equals(pet.id()))
                .findFirst();
        // Duplicates are matched by entity UUID, and the reply uses the stored name, which may
        // differ from the pet's current custom name.
        if (already.isPresent()) {
            source.reply(messages.get("pet.already", "name", already.get().name()));
            return;
        }
        if (pet.carryingChest()) {
            source.reply(messages.get("pet.chested", "name", called));
            return;
        }
        int max = config.get().config().pets().maxPerPlayer();
        // With a maximum of 3 and 3 pets already registered, the reply is "pet.limit"; a maximum
        // of 0 refuses every registration.
        if (record.pets().size() >= max) {
            source.reply(messages.get("pet.limit", "max", Integer.toString(max)));
            return;
        }
        String name = unique(called, record.pets());
        List<PlayerRecord.Pet> pets = new ArrayList<>(record.pets());
        // The new entry records the current season, the pet's present position as lastSeen, and
        // onShoulder false.
        pets.add(new PlayerRecord.Pet(
                pet.id(), pet.type(), name, Optional.of(pet.position()), current.get().season(), false));
        store.put(record.withPets(pets));
        // Tags the entity with its owner on the platform side; remove and settle clear this tag
        // with an empty owner.
        platform.entities().markPet(pet.id(), Optional.of(owner));
        audit.record(name(owner), "pet-register", name(owner), "ok", name + " (" + pet.type() + ")");
        source.reply(messages.get(
                "pet.registered",
                "name", name,
                "type", type,
                "count", Integer.toString(pets.size()),
                "max", Integer.toString(max)));
    }

    void list(CommandSource source, Arguments args) {
        Optional<PlayerId> asker = player(source);
        if (asker.isEmpty()) {
            return;
        }
        Messages messages = messages();
        // A player with no record is treated like one with no pets.
        List<PlayerRecord.Pet> pets = store.find(asker.get())
                .map(PlayerRecord::pets)
                .orElse(List.of());
        if (pets.isEmpty()) {
            source.reply(messages.get("pet.none"));
            return;
        }
        source.reply(messages.get(
                "pet.list",
                "count", Integer.toString(pets.size()),
                "max", Integer.toString(config.get().config().pets().maxPerPlayer())));
        for (PlayerRecord.Pet pet : pets) {
            String type = typeName(pet.type());
            // Pets with a known lastSeen show block coordinates and dimension; the others use the
            // "pet.line-unseen" line.
            source.reply(pet.lastSeen()
                    .map(at -> messages.get(
                            "pet.line",
                            "name", pet.name(),
                            "type", type,
                            "x", Integer.toString(at.blockX()),
                            "y", Integer.toString(at.blockY()),
                            "z", Integer.toString(at.blockZ()),
                            "dimension", at.dimension()))
                    .orElseGet(() -> messages.get("pet.line-unseen", "name", pet.name(), "type", type)));
        }
    }

    void remove(CommandSource source, Arguments args) {
        Optional<PlayerId> asker = player(source);
        if (asker.isEmpty()) {
            return;
        }
        // The greedy argument is stripped and matched case-insensitively, so "  biscuit " finds
        // "Biscuit". The first match wins.
        String name = args.string("name").strip();
        Optional<PlayerRecord> record = store.find(asker.get());
        Optional<PlayerRecord.Pet> pet = record.flatMap(r -> r.pets().stream()
                .filter(p -> p.name().equalsIgnoreCase(name))
                .findFirst());
        if (pet.isEmpty()) {
            source.reply(messages().get("pet.unknown", "name", name));
            return;
        }
        // Removes the entry from the store before clearing the platform tag.
        drop(asker.get(), pet.get().entity());
        platform.entities().markPet(pet.get().entity(), Optional.empty());
        audit.record(name(asker.get()), "pet-remove", name(asker.get()), "ok", pet.get().name());
        source.reply(messages().get("pet.removed", "name", pet.get().name()));
    }

    @Override
    public void unloaded(UUID pet, PlayerId owner, Position at) {
        store.find(owner).ifPresent(record -> {
            // Only the matching entry gets the new lastSeen; all other entries are kept as they
            // are.
            List<PlayerRecord.Pet> pets = record.pets().stream()
                    .map(p -> p.entity().equals(pet) ? p.withLastSeen(at) : p)
                    .toList();
            // When no entry matched, the lists are equal and nothing is written.
            if (!pets.equals(record.pets())) {
                store.put(record.withPets(pets));
            }
        });
    }

    @Override
    public void died(UUID pet, PlayerId owner) {
        // Deaths of unregistered pets, or of pets whose owner has no record, are ignored.
        Optional<PlayerRecord.Pet> registered = store.find(owner)
                .flatMap(r -> r.pets().stream().filter(p -> p.entity().equals(pet)).findFirst());
        if (registered.isEmpty()) {
            return;
        }
        drop(owner, pet);
        audit.record("Seasons", "pet-died", name(owner), "dropped", registered.get().name());
        // Goes through tell, so an offline owner gets the death as a stored notice.
        tell(owner, "pet.died", "name", registered.get().name());
    }

    @Override
    public void onShoulder(UUID pet, PlayerId owner) {
        store.find(owner).ifPresent(record -> {
            // The onShoulder flag lets bring count an unloadable pet as arrived.
            List<PlayerRecord.Pet> pets = record.pets().stream()
                    .map(p -> p.entity().equals(pet) ? p.withOnShoulder() : p)
                    .toList();
            if (!pets.equals(record.pets())) {
                store.put(record.withPets(pets));
            }
        });
    }

    /// Brings the owner's pets registered before the season the owner entered, one after another.
    /// Also called when the owner logs in.
    public CompletableFuture<Void> travel(PlayerId owner) {
        Optional<PlayerRecord> record = store.find(owner);
        // A pet is due when its registration season is lower than the season the owner entered.
        // Owners with no record have nothing due.
        List<PlayerRecord.Pet> due = record
                .map(r -> (List<PlayerRecord.Pet>) r.pets().stream()
                        .filter(p -> p.season() < r.seasonEntered())
                        .toList())
                .orElse(List.of());
        // Returns at once, already complete, when nothing is due or a chain for this owner is
        // running.
        if (due.isEmpty() || !travelling.add(owner)) {
            return CompletableFuture.completedFuture(null);
        }
        // Nothing is dropped here, so the pets stay registered and a later call retries them; the
        // flag is released so that retry can start.
        if (journal.isEmpty()) {
            LOG.warn("Pets of {} wait to travel: the journal is unavailable", owner);
            travelling.remove(owner);
            return CompletableFuture.completedFuture(null);
        }
        // Each pet's bring starts only after the previous pet settled. exceptionally turns a
        // failure into null so the chain goes on. A failure skips settle for that pet, leaving it
        // registered.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (PlayerRecord.Pet pet : due) {
            chain = chain.thenCompose(done -> bring(owner, pet))
                    .thenAcceptAsync(outcome -> settle(owner, pet, outcome), serverThread)
                    .exceptionally(failure -> {
                        LOG.error("Bringing {}'s pet {} failed", owner, pet.name(), failure);
                        return null;
                    });
        }
        // The owner leaves travelling whether the chain succeeded or failed.
        return chain.whenComplete((done, failure) -> travelling.remove(owner));
    }

    /// Records where every registered pet that is currently loaded stands.
    public void stop() {
        // Goes through unloaded for each registered pet the platform can currently place, so
        // lastSeen is kept for the next load.
        for (PlayerRecord record : store.all()) {
            for (PlayerRecord.Pet pet : record.pets()) {
                platform.entities().position(pet.entity())
                        .ifPresent(at -> unloaded(pet.entity(), record.id(), at));
            }
        }
    }

    /** How many registered pets are from an earlier season than the current one. */
    public long waiting() {
        Optional<SeasonState> current = state.get();
        // No season state, or a season not yet launched, counts as nothing waiting.
        if (current.isEmpty() || current.get().launchedAt().isEmpty()) {
            return 0;
        }
        int season = current.get().season();
        return store.all().stream()
                .flatMap(record -> record.pets().stream())
                .filter(pet -> pet.season() < season)
                .count();
    }

    /// Where a lagging pet stands.
    enum Travel { CAME, CHEST, MISSING, NOT_THEIRS, LATER }

    private void settle(PlayerId owner, PlayerRecord.Pet pet, Travel outcome) {
        // LATER keeps the pet registered and untagged-as-is, so the next travel call, for example
        // at login, tries it again.
        if (outcome == Travel.LATER) {
            return;
        }
        // Every other outcome drops the pet and clears its tag, including CHEST, MISSING and
        // NOT_THEIRS, so those pets are no longer tracked.
        drop(owner, pet.entity());
        platform.entities().markPet(pet.entity(), Optional.empty());
        // A switch expression over the enum must cover LATER as well, even though it returned
        // above.
        String result = switch (outcome) {
            case CAME -> "travelled";
            case CHEST -> "stayed: carries a chest";
            case MISSING -> "stayed: not found";
            case NOT_THEIRS -> "stayed: no longer theirs";
            case LATER -> "waiting";
        };
        audit.record("Seasons", "pet-travel", name(owner), result, pet.name());
        String key = switch (outcome) {
            case CAME -> "pet.came";
            case CHEST -> "pet.stayed-chest";
            case MISSING -> "pet.missing";
            case NOT_THEIRS, LATER -> "pet.not-theirs";
        };
        tell(owner, key, "name", pet.name());
    }

    private CompletableFuture<Travel> bring(PlayerId owner, PlayerRecord.Pet pet) {
        // lastSeen is passed as a location hint for loading; the check runs on the server thread.
        return platform.entities().load(pet.entity(), pet.lastSeen()).thenComposeAsync(found -> {
            if (found.isEmpty()) {
                // A pet last seen on the shoulder counts as arrived even when it can't be loaded.
                return CompletableFuture.completedFuture(pet.onShoulder()
                        ? Travel.CAME
                        : Travel.MISSING);
            }
            PetInfo info = found.get();
            // Checks run in this order: ownership first, then the chest, then whether the owner is
            // online; for example, an owner who is offline with a chested pet yields CHEST.
            Travel refused = !info.owner().equals(Optional.of(owner))
                    ? Travel.NOT_THEIRS
                    : info.carryingChest()
                            ? Travel.CHEST
                            : platform.players().find(owner).isEmpty()
                                    ? Travel.LATER
                                    : Travel.CAME;
            if (refused != Travel.CAME) {
                // Pets that will not move are released again after loading.
                platform.entities().release(pet.entity());
                return CompletableFuture.completedFuture(refused);
            }
            // The destination is the owner's position at this moment.
            Position to = platform.players().position(owner);
            // Without season state, the journal entry uses the season after the pet's own.
            int season = state.get().map(SeasonState::season).orElse(pet.season() + 1);
            // orElseThrow holds because travel starts a chain only when the journal is present.
            // The move runs only after the journal append completes, and a false result from bring
            // becomes MISSING.
            return journal.orElseThrow()
                    .append(JournalKind.PET_TRAVELLED, owner, season, pet.entity().toString())
                    .thenComposeAsync(
                            entry -> platform.entities().bring(pet.entity(), to), serverThread)
                    .thenApply(arrived -> arrived ? Travel.CAME : Travel.MISSING);
        }, serverThread);
    }

    /// Called when the player logs in: delivers waiting notices and tries travel again.
    public void loggedIn(PlayerId player) {
        // Does nothing for a player the platform cannot find online.
        if (platform.players().find(player).isEmpty()) {
            return;
        }
        store.find(player)
                .filter(record -> !record.notices().isEmpty())
                .ifPresent(record -> {
                    Messages messages = messages();
                    // Notices are replayed in stored order and then cleared in one write.
                    for (PlayerRecord.Notice notice : record.notices()) {
                        platform.players().sendMessage(
                                player, messages.get(notice.key(), (String[]) notice.placeholders()
                                        .toArray(String[]::new)));
                    }
                    store.put(record.withNotices(List.of()));
                });
        // Runs after the notices, so travel messages for an online player arrive directly.
        travel(player);
    }

    private void drop(PlayerId owner, UUID pet) {
        // Removes every entry for that entity; an owner with no record is left alone.
        store.find(owner).ifPresent(record -> store.put(record.withPets(
                record.pets().stream().filter(p -> !p.entity().equals(pet)).toList())));
    }

    private void tell(PlayerId player, String key, String... placeholders) {
        // Online players get the message now. Offline players with a record get a Notice that
        // loggedIn delivers; for offline players without a record, the message is lost.
        if (platform.players().find(player).isPresent()) {
            platform.players().sendMessage(player, messages().get(key, placeholders));
            return;
        }
        store.find(player).ifPresent(record -> {
            List<PlayerRecord.Notice> notices = new ArrayList<>(record.notices());
            notices.add(new PlayerRecord.Notice(key, List.of(placeholders)));
            store.put(record.withNotices(notices));
        });
    }

    /** An entity type for display: underscores turned to spaces. */
    static String typeName(String type) {
        return type.replace('_', ' ');
    }

    static String title(String type) {
        StringBuilder out = new StringBuilder();
        // A limit of -1 keeps empty pieces, which are skipped, so "polar  bear" → "Polar Bear".
        // Only first letters change; the rest of each word is kept as is.
        for (String word : type.split(" ", -1)) {
            if (word.isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.ROOT))
                    .append(word.substring(1));
        }
        return out.toString();
    }

    static String article(String type) {
        // Checks lowercase vowels only: "ocelot" gives "An", while "Ocelot" and "" give "A".
        return !type.isEmpty() && "aeiou".indexOf(type.charAt(0)) >= 0 ? "An" : "A";
    }

    /** The first free name near the wanted one: "Biscuit", "Biscuit 2", "Biscuit 3". */
    static String unique(String name, List<PlayerRecord.Pet> pets) {
        // Names compare case-insensitively, so "biscuit" taken makes "Biscuit" become "Biscuit 2".
        // The loop ends because the list is finite; with "Biscuit" and "biscuit 2" taken, the
        // result is "Biscuit 3".
        if (pets.stream().noneMatch(p -> p.name().equalsIgnoreCase(name))) {
            return name;
        }
        for (int n = 2; ; n++) {
            String numbered = name + " " + n;
            if (pets.stream().noneMatch(p -> p.name().equalsIgnoreCase(numbered))) {
                return numbered;
            }
        }
    }

    /**
     * Replies on behalf of every command, and returns the source's player as given.
     */
    private Optional<PlayerId> player(CommandSource source) {
        if (source.player().isEmpty()) {
            source.reply(messages().get("pet.player-only"));
        }
        return source.player();
    }

    /**
     * Uses the online name first, then the last name stored in the record, and finally the id's
     * string form.
     */
    private String name(PlayerId player) {
        return platform.players()
                .find(player)
                .map(PlayerRef::name)
                .or(() -> store.find(player).map(PlayerRecord::lastName))
                .orElse(player.toString());
    }

    private static boolean isPlaying(Phase phase) {
        return phase instanceof Phase.Active || phase instanceof Phase.Countdown;
    }

    /**
     * Read from the current snapshot on each call, so a config reload changes replies without
     * rebuilding Pets.
     */
    private Messages messages() {
        return config.get().messages();
    }
}
