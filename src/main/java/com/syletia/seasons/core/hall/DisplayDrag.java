/*
 * Keeps, per player, which display they carry and how many quarter turns they have added; nothing
 * moves until `place` hands the result to `HallDisplays.relocate`. `pickUp` starts a hold at zero
 * quarters, `turn` adds steps and shows the resulting yaw, and `outlines` previews a box over the
 * targeted block. `place` computes the final yaw from the display's stored yaw plus 90° per
 * quarter and forgets the hold only when relocation succeeds; `cancel` and `drop` just forget it.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Carrying a display around: picked up, turned a quarter at a time, set down
 * on the block the player targets. The holds live in memory only; the
 * display's yaw is recomputed from the held quarters.
 */
public final class DisplayDrag {

    /**
     * quarters is the net count of quarter turns, negative or past four included; it is folded
     * into a yaw only through HallDisplays.quarter.
     */
    private record Held(String id, int quarters) {
    }

    private final Platform platform;
    private final ConfigHolder config;
    private final HallDisplays displays;
    /**
     * One hold per player; picking up again replaces the hold and resets its turns.
     */
    private final Map<PlayerId, Held> held = new HashMap<>();

    public DisplayDrag(Platform platform, ConfigHolder config, HallDisplays displays) {
        this.platform = platform;
        this.config = config;
        this.displays = displays;
    }

    private Messages messages() {
        return config.get().messages();
    }

    /** The id of the display standing near {@code block}, if any. */
    public Optional<String> displayNear(Position block) {
        return displays.standingNear(block).map(HallDisplays.Display::id);
    }

    public boolean holding(PlayerId player) {
        return held.containsKey(player);
    }

    /** Start carrying a display, from any distance. */
    public void pickUp(PlayerId player, String id) {
        // An unknown id is ignored without a message.
        if (displays.find(id).isEmpty()) {
            return;
        }
        held.put(player, new Held(id, 0));
        tell(player, messages().get("hof.display.holding", "id", id));
    }

    /** Turn what is held by quarter steps and show the new yaw. */
    public void turn(PlayerId player, int steps) {
        Held now = held.get(player);
        if (now == null) {
            return;
        }
        // steps may be negative, turning the other way.
        Held next = new Held(now.id(), now.quarters() + steps);
        held.put(player, next);
        // If the display is gone, 0 is shown; the cast truncates any fractional yaw.
        float yaw = yaw(next).orElse(0f);
        platform.players().actionBar(player, messages()
                .get("hof.display.held-turned", "id", now.id(), "yaw", Integer.toString((int) yaw)));
    }

    /** Turn a display in place right away. */
    public void turnNow(CommandSource source, String id) {
        displays.turn(source, id);
    }

    /** Put the turns back; nothing has moved yet. */
    public void cancel(PlayerId player) {
        Held now = held.remove(player);
        if (now != null) {
            tell(player, messages().get("hof.display.back", "id", now.id()));
        }
    }

    /** Forget the hold without a word. */
    public void drop(PlayerId player) {
        held.remove(player);
    }

    /** Set the held display down on the targeted block. */
    public void place(PlayerId player, Position block) {
        Held now = held.get(player);
        if (now == null) {
            return;
        }
        Optional<Float> yaw = yaw(now);
        if (yaw.isEmpty()) { // the display was removed out from under the hold
            held.remove(player);
            tell(player, messages().get("hof.display.no-such", "id", now.id()));
            return;
        }
        // On a refused relocation the hold stays, so the player can aim elsewhere and try again;
        // relocate answers through the source below.
        if (displays.relocate(source(player), now.id(), block, yaw.get())) {
            held.remove(player);
        }
    }

    /** Where the held display would stand: a box over the targeted block,
     *  tinted by whether it fits there. */
    public List<Displays.Outline> outlines(PlayerId player) {
        Held now = held.get(player);
        if (now == null) {
            return List.of();
        }
        // Only a block the player targets within 8 gets an outline.
        Optional<Position> looked = platform.players().targetBlock(player, 8);
        if (looked.isEmpty()) {
            return List.of();
        }
        Position block = looked.get();
        boolean fits = displays.refused(block).isEmpty();
        // The box spans the two blocks above the target, where a display set down there would
        // stand.
        Position above = Position.of(block.dimension(), block.blockX(), block.blockY() + 1, block.blockZ());
        Position top = Position.of(block.dimension(), block.blockX(), block.blockY() + 2, block.blockZ());
        return List.of(new Displays.Outline(above, top, fits ? "ghost" : "bad", Optional.of(now.id())));
    }

    private Optional<Float> yaw(Held now) {
        // Starts from the display's stored yaw at the time of asking, so a stored 90 with 3
        // quarters gives quarter(360).
        return displays.find(now.id()).map(d -> HallDisplays.quarter(d.at().yaw() + 90f * now.quarters()));
    }

    private CommandSource source(PlayerId player) {
        // Lets relocate's replies reach the player as chat messages.
        return new CommandSource() {
            @Override
            public Optional<PlayerId> player() {
                return Optional.of(player);
            }

            @Override
            public void reply(Message message) {
                DisplayDrag.this.tell(player, message);
            }
        };
    }

    private void tell(PlayerId player, Message message) {
        platform.players().sendMessage(player, message);
    }
}
