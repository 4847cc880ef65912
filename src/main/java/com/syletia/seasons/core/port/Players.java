/*
 * Port for what the core does to a player or asks about one. It covers lookup by id or name,
 * messages, books, bars, titles and celebrations, position, experience, skin, game mode, safe
 * teleports, movement, respawn and bed points, a private world border, fireworks and death
 * objectives. Most methods act on the one PlayerId given, while broadcast, showProgressBar,
 * fireworks and the objective methods act server-wide or at a place. teleportSafely reports its
 * outcome through a future rather than at once.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface Players {

    Collection<PlayerRef> online();

    /**
     * Empty when the platform finds no player for that id.
     */
    Optional<PlayerRef> find(PlayerId player);

    /**
     * Looks a player up by name; empty when none matches.
     */
    Optional<PlayerRef> findByName(String name);

    void sendMessage(PlayerId player, Message message);

    /**
     * Each inner list is one page of the book, in page order.
     */
    void openBook(PlayerId player, Message title, Message author, List<List<Message>> pages);

    /** Says something to everyone online. */
    void broadcast(Message message);

    /** Shows a progress bar with a title and starting progress. */
    ProgressBar showProgressBar(Message title, float progress);

    Position position(PlayerId player);

    Experience experience(PlayerId player);

    /**
     * Writes back an Experience of the same kind that experience() reads.
     */
    void setExperience(PlayerId player, Experience experience);

    /**
     * Empty when the platform has no skin to give for the player.
     */
    Optional<Skin> skin(PlayerId player);

    /** Flushes the player's live state to their save file. */
    void saveData(PlayerId player);

    /** Applies the season reset rules. */
    void reset(PlayerId player, ResetPlan plan);

    /** Puts the player in survival mode. */
    void setSurvival(PlayerId player);

    /**
     * Paired with setGameMode, which writes what this reads.
     */
    GameMode gameMode(PlayerId player);

    void setGameMode(PlayerId player, GameMode mode);

    /** The hotbar slot the player has selected. */
    int heldSlot(PlayerId player);

    /** The entity a player is looking at, within `range`. */
    Optional<UUID> targetEntity(PlayerId player, int range);

    /** The block a player is looking at, within `range` blocks. */
    Optional<com.syletia.seasons.core.port.Position> targetBlock(PlayerId player, int range);

    /** The player's known name. */
    Optional<String> knownName(PlayerId uuid);

    /** The player known by that name. */
    default Optional<PlayerId> knownByName(String name) {
        // Gives no match by default for any name, whereas findByName is abstract.
        return Optional.empty();
    }

    /** Teleports the player safely; completes with whether it worked. */
    CompletableFuture<Boolean> teleportSafely(PlayerId player, Position position);

    /** How the player is moving. */
    Movement movement(PlayerId player);

    /** Where the player respawns, if anywhere. */
    Optional<Position> respawnPoint(PlayerId player);

    /** Where the player's bed is, if anywhere. */
    Optional<Position> bed(PlayerId player);

    /** Shows `text` in the action bar. */
    void actionBar(PlayerId player, Message text);

    /** Shows `title` and `subtitle`. */
    void alert(PlayerId player, Message title, Message subtitle);

    /** Stops the player moving. */
    void stopMoving(PlayerId player);

    /** Shows this player a world border square of their own, or none when empty. */
    void showBorder(PlayerId player, Optional<BorderSquare> square);

    /** Shows the player marks at the given points. */
    default void marks(PlayerId player, List<Position> points) {
    }

    /** Lifts fireworks over `at`. */
    void fireworks(Position at);

    /** Celebrates with the player, showing a title and subtitle. */
    void celebrate(PlayerId player, Message title, Message subtitle);

    /** Sets up a deaths objective. */
    void deathsObjective(String id, Message title, String criterion);

    /** Removes the objectives whose ids start with `prefix`. */
    default void removeObjectives(String prefix) { }

    /** Where the player is standing and what they are standing in. */
    default Optional<Presence> presence(PlayerId player) {
        // Empty by default, meaning the platform cannot say, not that the player is nowhere.
        return Optional.empty();
    }
}
