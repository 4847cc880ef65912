/*
 * Turns world intents about link blocks and link text displays into decisions, and keeps the
 * displayed link texts in step with the hall layout. decide routes each intent: placing a link
 * item saves a new block trigger and writes the sign, breaking a link block removes that trigger
 * and may hand the item back, and clicks on tagged displays or sneak-clicks on link blocks go to
 * the visit or editor callbacks. start schedules a repeating global task that runs draw, which
 * compares the wanted tags with the drawn map and spawns or removes a text display and hitbox pair
 * for each. The drawn map is the state shared by draw and stop, and the rules and editor callbacks
 * do nothing until they are bound.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Hall-of-Fame links out in the world: the item that places a link block, the breaking that takes it
 * back, and the text displays drawn for a link. It owns what a link draws and what a player clicks,
 * but not where a link leads, which is {@link HallVisits}.
 *
 * <p>The texts are redrawn every second on the global scheduler, so they appear and disappear as
 * chunks load and unload.
 */
public final class LinkWorld {

    /** Every Hall-of-Fame text display carries this tag, followed by its link id, index and hash. */
    public static final String TAG = "seasons:link-text:";

    /**
     * How often draw runs; a text appears at most about this long after its chunk loads.
     */
    private static final Duration SWEEP = Duration.ofSeconds(1);

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final HallVisits visits;

    /**
     * A no-op until bindEditor is called, so sneak-clicks before then are still cancelled but open
     * nothing.
     */
    private BiConsumer<PlayerId, HallLayout.Link> editor = (p, l) -> {};
    /**
     * Until bindRules is called, every intent gets an empty answer, which place and broken treat
     * as permission to go on.
     */
    private Function<Intent, Optional<Decision>> rules = intent -> Optional.empty();
    /**
     * Keyed by the full tag, which includes the text's hash, so an edited text has a different key
     * from the one already drawn.
     */
    private final Map<String, Drawn> drawn = new HashMap<>();
    /**
     * Stays null until start runs, which is why stop checks for it.
     */
    private @Nullable ScheduledTask sweeper;

    public LinkWorld(
            Platform platform, ConfigHolder config, HallService hall, HallVisits visits) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.visits = visits;
    }

    /** The rules to ask before placing or breaking a link block, so they get the chance to stop it. */
    public void bindRules(Function<Intent, Optional<Decision>> next) {
        this.rules = next;
    }

    private static boolean stops(Decision decision) {
        // Only a deny or a redirect halts a placement or a break; an allow or an empty answer lets
        // this class carry on with its own work.
        return (decision instanceof Decision.Deny) || (decision instanceof Decision.Redirect);
    }

    /** Who opens the editor for the link somebody clicked. */
    public void bindEditor(BiConsumer<PlayerId, HallLayout.Link> next) {
        this.editor = next;
    }

    public void start() {
        // The task runs on the global scheduler, so draw and stop both touch the drawn map from
        // that context.
        this.sweeper = platform.scheduler().runGlobalRepeating(SWEEP, this::draw);
    }

    /** Cancels the sweep and takes off every text that is drawn. */
    public void stop() {
        if (sweeper != null) sweeper.cancel();
        // Every display and hitbox is removed before the map is cleared, so nothing is left in the
        // world without an entry pointing to it.
        drawn.values().forEach(this::remove);
        drawn.clear();
    }

    // ---------------------------------------------------------------- the world is changed

    public Optional<Decision> decide(Intent intent) {
        return switch (intent) {
            case Intent.PlaceLinkItem place -> Optional.of(place(place));
            case Intent.BreakBlock broken -> broken(broken);
            // A sign that is a link block cannot be edited by hand, so its text stays as place
            // wrote it.
            case Intent.EditSign sign ->
                    hall.layout().linkAt(sign.block()).isPresent()
                            ? Optional.of(new Decision.Deny(Optional.empty()))
                            : Optional.empty();
            // A right click passes the real sneak state and left false, while a hit passes
            // sneaking false and left true, so a hit can never open the editor.
            case Intent.UseDisplay use -> used(use.player(), use.tag(), use.sneaking(), false);
            case Intent.HitDisplay hit -> used(hit.player(), hit.tag(), false, true);
            case Intent.UseBlock use -> sneakClick(use);
            default -> Optional.empty();
        };
    }

    /**
     * Placing a link item adds the placed block as a use trigger of the link the item points at, after
     * the permission, the hall and the rules have allowed it.
     */
    private Decision place(Intent.PlaceLinkItem place) {
        PlayerId player = place.player();
        // The checks run cheapest and most basic first: permission, then the hall state, then
        // whether the link exists, and only then the rules.
        if (!platform.permissions().has(player, "seasons.link.place")) {
            return Decision.deny(messages().get("hof.link.item-not-allowed"));
        }
        if (hall.hallLeftOut()) return Decision.deny(messages().get("hof.hall.left-out"));

        Optional<HallLayout.Link> link = hall.layout().link(place.link());
        if (link.isEmpty()) {
            return Decision.deny(messages().get("hof.link.unknown", "link", place.link()));
        }
        // A block that already belongs to a link is refused silently with no message, so one block
        // never serves two links.
        if (hall.layout().linkAt(place.block()).isPresent()) return new Decision.Deny(Optional.empty());

        // Cut down to whole block coordinates, so the stored trigger matches the block however
        // precise the placed position was.
        Position block = blockOf(place.block());
        Optional<Decision> ruled =
                rules.apply(new Intent.PlaceBlock(player, place.block(), place.blockType()));
        if (ruled.isPresent() && stops(ruled.get())) return ruled.get();

        hall.saveHall(
                hall.layout()
                        .withLink(
                                link.get()
                                        .withTrigger(
                                                new HallLayout.Trigger.OnBlock(
                                                        block, HallLayout.BlockKind.USE))));

        // The placed sign is written with the configured lines, and glows if the config says so.
        SeasonsConfig.HallLinks.Item item = config.get().config().links().item();
        // The sign is written later on the global scheduler rather than inside the decision, after
        // the trigger has been saved.
        platform.scheduler()
                .runGlobal(
                        () -> {
                            List<String> lines = item.lines();
                            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                                platform.world()
                                        .writeSignLine(
                                                block, i, Message.of(LinkText.clean(lines.get(i), styleTags())));
                            }
                            platform.world().glowSign(block, item.glowing());
                        });
        return Decision.allow();
    }

    /**
     * Breaking a link block removes it from its link, but only for builders and only while the hall
     * is not left out.
     */
    private Optional<Decision> broken(Intent.BreakBlock broken) {
        Optional<HallLayout.Link> link = hall.layout().linkAt(broken.block());
        PlayerId player = broken.player();
        // An empty answer here leaves the break to whatever else decides it: a block that is no
        // link, a player who is no builder, or a hall that is left out.
        if (link.isEmpty() || !builder(player) || hall.hallLeftOut()) return Optional.empty();

        // Asked after the cheap answers, so the rules are not bothered about something that was
        // never a link.
        Optional<Decision> ruled = rules.apply(broken);
        if (ruled.isPresent() && stops(ruled.get())) return ruled;

        // The triggers are copied into a new list and edited there, then saved through
        // withTriggers.
        List<HallLayout.Trigger> triggers = new ArrayList<>(link.get().triggers());
        // Every block trigger at the broken block is removed, so duplicates at the same spot all
        // go at once; text triggers are kept.
        triggers.removeIf(
                t ->
                        t instanceof HallLayout.Trigger.OnBlock on
                                && HallLayout.sameBlock(on.at(), broken.block()));
        hall.saveHall(hall.layout().withLink(link.get().withTriggers(triggers)));

        // A sign broken outside creative gives back the link item instead of its normal drops.
        boolean sign = platform.world().block(broken.block()).type().endsWith("_sign");
        if (sign && platform.players().gameMode(player) != GameMode.CREATIVE) {
            SeasonsConfig.HallLinks.Item item = config.get().config().links().item();
            platform.inventories()
                    .giveLinkItem(player, item.material(), Message.of(item.name()), link.get().id(), 1);
            // The normal drops are suppressed so the player gets the link item instead of a plain
            // sign.
            return Optional.of(Decision.allowWithoutDrops());
        }
        return Optional.of(Decision.allow());
    }

    /** Somebody with the bypass permission, or in creative when the config lets creative players build. */
    private boolean builder(PlayerId player) {
        // Either the bypass permission alone, or creative mode together with the creativeBuilds
        // switch; creative without the switch is not enough.
        return platform.permissions().has(player, "seasons.hof.bypass")
                || (config.get().config().hof().creativeBuilds()
                        && platform.players().gameMode(player) == GameMode.CREATIVE);
    }

    // ---------------------------------------------------------------- the text is clicked

    /** The tag carries the link it belongs to, so a click knows the link without asking the store. */
    private Optional<Decision> used(PlayerId player, String tag, boolean sneaking, boolean left) {
        // A display without the prefix is not ours, so the intent is left to others.
        if (!tag.startsWith(TAG)) return Optional.empty();

        Optional<Found> found = find(tag);
        if (found.isPresent()) {
            // Opening the editor needs sneaking, an admin right and the sneak-click switch
            // together; when any is missing, the click falls through to a visit instead.
            if (sneaking && admin(player) && config.get().config().links().editor().sneakClick()) {
                editor.accept(player, found.get().link());
            } else if (!left || found.get().text().left()) {
                visits.takeLink(player, found.get().link());
            }
        }
        // A tagged display is always ours, so the click is cancelled whether or not its link was found.
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    /**
     * Sneaking on the block a link hangs on opens its editor, for somebody with the right to edit. The
     * empty hand is required so a player with a block meaning to place it on the link's block is never
     * asked; only the main hand acts, so nothing opens twice.
     */
    private Optional<Decision> sneakClick(Intent.UseBlock use) {
        // Any failed condition leaves the click alone, so ordinary sneaking on blocks is never
        // cancelled.
        if (!use.sneaking()
                || !use.emptyHand()
                || !config.get().config().links().editor().sneakClick()
                || !admin(use.player())) {
            return Optional.empty();
        }
        Optional<HallLayout.Link> link = hall.layout().linkAt(use.block());
        if (link.isEmpty()) return Optional.empty();
        // The off-hand use of the same click is still cancelled here but does not open the editor
        // a second time.
        if (use.mainHand()) editor.accept(use.player(), link.get());
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    private boolean admin(PlayerId player) {
        // Either admin permission alone is enough.
        return platform.permissions().has(player, "seasons.admin.links")
                || platform.permissions().has(player, "seasons.admin.hof");
    }

    /**
     * The index is where the text sits in the link's triggers, as written in the tag.
     */
    private record Found(HallLayout.Link link, HallLayout.Trigger.Text text, int index) {}

    private Optional<Found> find(String tag) {
        // Past the prefix, colon separated: the link id, the position of the text inside it, then the
        // hex of the text's hash, which is not needed here.
        String rest = tag.substring(TAG.length());
        // For example, "seasons:link-text:gate:2:1a2b" leaves "gate:2:1a2b", so first is 4, second
        // is 6, the link id is "gate" and the index is 2.
        int first = rest.indexOf(':');
        int second = first < 0 ? -1 : rest.indexOf(':', first + 1);
        // With no colon at all there is no index to read, so the tag is unusable.
        if (first < 0) return Optional.empty();

        Optional<HallLayout.Link> link = hall.layout().link(rest.substring(0, first));
        int index;
        try {
            index =
                    Integer.parseInt(
                            second < 0 ? rest.substring(first + 1) : rest.substring(first + 1, second));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
        // The index is checked against the current triggers, so a tag drawn before the link shrank
        // finds nothing.
        if (link.isEmpty() || index < 0 || index >= link.get().triggers().size()) return Optional.empty();
        // The trigger at that index must still be a text; if the triggers were reordered so a
        // block sits there, the click finds nothing.
        return link.get().triggers().get(index) instanceof HallLayout.Trigger.Text text
                ? Optional.of(new Found(link.get(), text, index))
                : Optional.empty();
    }

    /**
     * The tag is the link, the position of the text inside it and the hash of the text itself, so a
     * text that changes gets a new tag and is drawn again.
     */
    static String tag(HallLayout.Link link, int index, HallLayout.Trigger.Text text) {
        // The hash is written in hex and never parsed back; only a change in the resulting string
        // matters.
        return TAG + link.id() + ":" + index + ":" + Integer.toHexString(text.hashCode());
    }

    // ---------------------------------------------------------------- the text is drawn

    /** Draws the text of every link in a loaded chunk and takes off what is no longer wanted or gone. */
    void draw() {
        // Only texts in loaded chunks are wanted, so a text whose chunk unloads is removed on the
        // next sweep.
        Map<String, Placed> wanted = new HashMap<>();
        for (HallLayout.Link link : hall.layout().links().values()) {
            for (int i = 0; i < link.triggers().size(); i++) {
                if (link.triggers().get(i) instanceof HallLayout.Trigger.Text text
                        && platform.world().isLoaded(text.at())) {
                    wanted.put(tag(link, i, text), new Placed(link, text));
                }
            }
        }

        // What was drawn for a text that is no longer wanted or was found to be missing is removed.
        Iterator<Map.Entry<String, Drawn>> it = drawn.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Drawn> entry = it.next();
            // Kept only if it is still wanted under the same tag and its display can still be
            // found.
            if (wanted.containsKey(entry.getKey()) && alive(entry.getValue())) continue;
            // Removing before spawning lets a dead entry be drawn again in the same sweep, because
            // its key is gone from drawn when the loop below checks it.
            remove(entry.getValue());
            it.remove();
        }
        for (Map.Entry<String, Placed> entry : wanted.entrySet()) {
            // Drawn entries that survived are left as they are, so an unchanged text is never
            // respawned.
            if (!drawn.containsKey(entry.getKey())) {
                drawn.put(entry.getKey(), spawn(entry.getKey(), entry.getValue().text()));
            }
        }
    }

    private record Placed(HallLayout.Link link, HallLayout.Trigger.Text text) {}

    /**
     * Both ids are kept so remove can take off the text and its hitbox together, and the position
     * is kept so alive can look for the text where it was drawn.
     */
    private record Drawn(UUID text, UUID box, Position at) {}

    private boolean alive(Drawn drawn) {
        // Alive only while its chunk is loaded and the text display is still found around where it
        // was drawn.
        Position p = drawn.at();
        if (!platform.world().isLoaded(p)) return false;
        // The search box runs from one block below to two above, and one block to each side,
        // around the drawn position.
        return platform
                .displays()
                .tagged(
                        Position.of(
                                p.dimension(), p.x() - 1, p.y() - 1, p.z() - 1),
                        Position.of(
                                p.dimension(), p.x() + 1, p.y() + 2, p.z() + 1))
                .stream()
                .anyMatch(shown -> shown.id().equals(drawn.text()));
    }

    private Drawn spawn(String tag, HallLayout.Trigger.Text text) {
        SeasonsConfig.HallLinks.Text look = config.get().config().links().text();
        Displays.LinkLook style =
                new Displays.LinkLook(
                        text.scale(),
                        text.billboard(),
                        argb(look.background()),
                        look.shadow(),
                        look.fullBright());
        // The cleaned lines are joined with the "<newline>" tag into one message for a single
        // display.
        String joined = String.join("<newline>", cleaned(text.lines()));
        UUID shown = platform.displays().spawnLinkText(text.at(), Message.of(joined), tag, style);

        // A hitbox around the text receives the clicks; it is sized by the longest line and the
        // number of lines.
        int longest = text.lines().stream().mapToInt(l -> LinkText.plain(l).length()).max().orElse(4);
        // For example, a longest line of 10 characters at scale 1 gives a width of 1.3; the width
        // is kept between 0.6 and 12.
        double width = Math.max(0.6, Math.min(12.0, longest * 0.13 * text.scale()));
        // For example, three lines at scale 1 give a height of 0.9; even with no lines it counts
        // one line, and it never goes below 0.4.
        double height = Math.max(0.4, Math.max(1, text.lines().size()) * 0.30 * text.scale());
        // The hitbox carries the same tag as the text, so a click on either reaches used and find
        // the same way.
        UUID box = platform.displays().spawnHitbox(text.at(), width, height, tag);
        return new Drawn(shown, box, text.at());
    }

    private void remove(Drawn drawn) {
        platform.displays().remove(drawn.text());
        platform.displays().remove(drawn.box());
    }

    private List<String> cleaned(List<String> lines) {
        return lines.stream().map(l -> LinkText.clean(l, styleTags())).toList();
    }

    /** "#AARRGGBB" or "#RRGGBB" to packed ARGB; anything else is a quarter black. */
    static int argb(String text) {
        try {
            // For example, "#FF0000" is read as 0xFF0000, and its six digits get an opaque alpha,
            // giving 0xFFFF0000; eight digits are used as they are.
            String hex = text.startsWith("#") ? text.substring(1) : text;
            long value = Long.parseLong(hex, 16);
            // Any length other than six is taken as it is, with no alpha added.
            return (int) (hex.length() == 6 ? value | 0xFF000000L : value);
        } catch (NumberFormatException e) {
            // Only a value that is not hex falls back to 0x40000000.
            return 0x40000000;
        }
    }

    // ---------------------------------------------------------------- shared

    private static Position blockOf(Position at) {
        // The block coordinates from the position are kept, dropping anything finer than a block.
        return Position.of(at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    }

    private List<String> styleTags() {
        // Read from the config on every call, so a reloaded config takes effect on the next sign
        // or sweep.
        return config.get().config().links().styleTags();
    }

    private Messages messages() {
        // Read on every call, like styleTags, so messages follow a reloaded config.
        return config.get().messages();
    }
}
