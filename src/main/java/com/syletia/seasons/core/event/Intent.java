/*
 * Models every player action the platform adapter reports as one sealed family of immutable
 * records, each carrying the acting player plus only the details that action needs. Because the
 * interface is sealed and its records are nested here, a switch over an Intent can cover every
 * case without a default branch. The records that take a list copy it on construction, so an
 * intent cannot change after it has been created. Several records have shorter constructors that
 * fill in fixed defaults for the flags a caller leaves out.
 */
package com.syletia.seasons.core.event;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.List;

/**
 * What a player tried to do, as reported by the platform adapter.
 */
public sealed interface Intent {

  /**
   * Every record declares a player component, and its generated accessor is what satisfies this
   * method.
   */
  PlayerId player();

  /** The player broke a block. */
  record BreakBlock(PlayerId player, Position block) implements Intent {}

  /** The player placed a block. */
  record PlaceBlock(PlayerId player, Position block, String blockType) implements Intent {}

  /** The player used an inventory. */
  record UseInventory(PlayerId player) implements Intent {}

  /** The player dropped something. */
  record DropItem(PlayerId player) implements Intent {}

  /** The player picked up an item. */
  record PickupItem(PlayerId player, Position item) implements Intent {}

  /** The player swapped hands. */
  record SwapHands(PlayerId player) implements Intent {}

  /** The player consumed an item. */
  record Consume(PlayerId player, String item) implements Intent {}

  /** The player used an item. */
  record UseItem(PlayerId player, String item) implements Intent {}

  /**
   * Carries only the player, with no block, item or entity attached.
   */
  record Interact(PlayerId player) implements Intent {}

  /**
   * The seven-flag canonical form; the shorter constructors below all delegate to it.
   */
  record UseBlock(PlayerId player, Position block, boolean mainHand,
                  boolean sneaking, boolean emptyHand, boolean bed,
                  boolean interactable) implements Intent {
    /**
     * Leaves sneaking, emptyHand and bed false and takes the block as interactable.
     */
    public UseBlock(PlayerId player, Position block, boolean mainHand) {
      this(player, block, mainHand, false, false, false, true);
    }

    /**
     * Takes the caller's sneaking, emptyHand and bed flags, but still always sets interactable to
     * true.
     */
    public UseBlock(PlayerId player, Position block, boolean mainHand,
                    boolean sneaking, boolean emptyHand, boolean bed) {
      this(player, block, mainHand, sneaking, emptyHand, bed, true);
    }
  }

  /** The player clicked a block with the wand held. */
  record UseWand(PlayerId player, Position block, String face,
                 boolean left, boolean sneaking) implements Intent {}

  /** The player swapped hands while holding the wand. */
  record WandSwap(PlayerId player) implements Intent {}

  /** The player scrolled from one hotbar slot to another while holding the
   * wand, and whether they were sneaking. */
  record WandScroll(PlayerId player, int from, int to,
                    boolean sneaking) implements Intent {}

  /** The player opened a container made of one or more blocks. */
  record OpenContainer(PlayerId player,
                       List<Position> blocks) implements Intent {
    /**
     * List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not show
     * here; it throws NullPointerException on a null list or a null element.
     */
    public OpenContainer {
      blocks = List.copyOf(blocks);
    }

    /**
     * Wraps a single block in a one-element list, which the canonical constructor then copies
     * again.
     */
    public OpenContainer(PlayerId player, Position block) {
      this(player, List.of(block));
    }
  }

  /** The player joined containers into one. */
  record JoinContainers(PlayerId player,
                        List<Position> blocks) implements Intent {
    /**
     * Copied for the same reason as in OpenContainer, with the same rejection of null lists and
     * null elements.
     */
    public JoinContainers {
      blocks = List.copyOf(blocks);
    }
  }

  /** The player changed a block, in the way {@code how} names. */
  record ChangeBlock(PlayerId player, Position block,
                     String how) implements Intent {}

  /** The player filled a bucket from, or used one on, something. */
  record Bucket(PlayerId player, Position block,
                String bucket) implements Intent {}

  /** The player used an entity. */
  record UseEntity(PlayerId player, Position at,
                   String type) implements Intent {}

  /** The player placed an entity. */
  record PlaceEntity(PlayerId player, Position at,
                     String type) implements Intent {}

  /** The player hurt an entity. */
  record HurtEntity(PlayerId player, Position at,
                    String type) implements Intent {}

  /** The player used a tagged display. */
  record UseDisplay(PlayerId player, String tag,
                    boolean sneaking) implements Intent {
    /**
     * Defaults sneaking to false.
     */
    public UseDisplay(PlayerId player, String tag) {
      this(player, tag, false);
    }
  }

  /** The player hit a tagged display. */
  record HitDisplay(PlayerId player, String tag) implements Intent {}

  /** The player placed a block that carries a link. */
  record PlaceLinkItem(PlayerId player, Position block,
                       String blockType, String link) implements Intent {}

  /** The player edited a sign. */
  record EditSign(PlayerId player, Position block) implements Intent {}

  /** The player dropped the wand. */
  record WandDrop(PlayerId player) implements Intent {}

  /** The player took damage. */
  record TakeDamage(PlayerId player) implements Intent {}

  /** The player moved from one position to another. */
  record Move(PlayerId player, Position from, Position to) implements Intent {}

  /** The player teleported, and by what means. */
  record Teleport(PlayerId player, Position from, Position to,
                  TeleportKind kind) implements Intent {}

  /**
   * The values a Teleport's kind component can take.
   */
  enum TeleportKind { PEARL, CHORUS, PORTAL, SEASONS, OTHER }

  /** The player created a portal. */
  record CreatePortal(PlayerId player, Position at) implements Intent {}

  /** The player mounted something. */
  record Mount(PlayerId player, boolean cushion, String type,
               Position at) implements Intent {}

  /** The player hit a block. */
  record HitBlock(PlayerId player, Position block) implements Intent {}

  /** The player took a book. */
  record TakeBook(PlayerId player, Position block) implements Intent {}

  /** The player picked up experience. */
  record PickupExperience(PlayerId player) implements Intent {}

  /** The player put on an item. */
  record WearItem(PlayerId player) implements Intent {}

  /** The player ran a command. */
  record RunCommand(PlayerId player, String command) implements Intent {}
}
