/*
 * Implements the Paper side of the Displays port. It spawns text displays, interaction hitboxes,
 * item displays and figures (mannequins or armour stands), stamping each with a string tag in its
 * persistent data container under tagKey. Later calls use that tag to find, compare, rescale or
 * remove the entities by UUID or by block box. Per-viewer text, outlines and previews go through a
 * PaperOutlines bound after construction; until bindOutlines runs, those calls return empty or do
 * nothing. FIGURE_SLOTS maps gear-list indices to equipment slots, and spawning, previewing and
 * wears all share that mapping.
 */
package com.syletia.seasons.paper;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Figure;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Skin;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** Paper's {@link Displays}: text displays, mannequin/armour-stand figures, and item displays. */
final class PaperDisplays implements Displays {

  /**
   * Profile names have a hard 16-character cap; we fall back to the first 16 of a sanitised tag.
   */
  private static final int PROFILE_NAME = 16;

  private final Server server;
  private final PaperText text;
  private final PaperItemCodec codec;
  /**
   * The presence of this key in an entity's data container is what remove, removeTagged, tagged
   * and tagOf treat as ours; it holds the tag string passed to tag().
   */
  private final NamespacedKey tagKey;

  /**
   * Stamped as a boolean on every armour-stand head, and also the key archivedTag is built from,
   * so heads and copied gear carry the same mark.
   */
  private final NamespacedKey archivedKey;

  private final ArchivedTag archivedTag;

  /**
   * Mutable and null until bindOutlines; every method that uses it checks for null first.
   */
  private @Nullable PaperOutlines outlines;

  PaperDisplays(
      Server server,
      PaperText text,
      PaperItemCodec codec,
      NamespacedKey tagKey,
      NamespacedKey archivedKey) {
    this.server = server;
    this.text = text;
    this.codec = codec;
    this.tagKey = tagKey;
    this.archivedKey = archivedKey;
    // Built from the same key that head() writes by hand, so gear passed through copy() and stand
    // heads are marked alike.
    this.archivedTag = new ArchivedTag(archivedKey);
  }

  /**
   * The scoreboard tag marking a link-text display or a hitbox; such entities are not persisted.
   */
  static final String LINK_TEXT = "seasons-link-text";

  /** Whether {@code entity} is an outline entity drawn by the bound outline keeper. */
  boolean isOutline(Entity entity) {
    // With no keeper bound, nothing counts as an outline.
    return outlines != null && outlines.isOurs(entity);
  }

  /**
   * Binds the outline keeper. Until it is bound, outline, preview and per-viewer text calls do
   * nothing. See {@link PaperOutlines}.
   */
  void bindOutlines(PaperOutlines next) {
    // Replaces any earlier keeper outright; there is no null check.
    this.outlines = next;
  }

  @Override
  public void outline(PlayerId viewer, List<Outline> boxes) {
    if (outlines != null) {
      outlines.outline(viewer, boxes);
    }
  }

  @Override
  public UUID spawnText(Position position, Message message, String tag) {
    return spawnText(position, message, tag, 1.0);
  }

  @Override
  public Optional<UUID> spawnTextFor(
      PlayerId viewer, Position position, Message message, String tag) {
    return spawnTextFor(viewer, position, message, tag, 1.0, false);
  }

  @Override
  public Optional<UUID> spawnTextFor(
      PlayerId viewer, Position position, Message message, String tag, double scale, boolean fixed) {
    // Unbound, no display is made, so callers must handle an empty result rather than assume a
    // UUID.
    if (outlines == null) {
      return Optional.empty();
    }
    return outlines.textFor(
        viewer,
        PaperPositions.toLocation(position),
        text -> {
          // The consumer is applied by the outline keeper, so the per-viewer display is dressed
          // the same way as a shared one from spawnText.
          text.text(this.text.render(message).compact());
          text.setBillboard(fixed ? Display.Billboard.FIXED : Display.Billboard.CENTER);
          scale(text, scale);
          tag(text, tag);
        });
  }

  @Override
  public UUID spawnText(Position position, Message message, String tag, double scale) {
    return spawnText(position, message, tag, scale, false);
  }

  @Override
  public UUID spawnText(
      Position position, Message message, String tag, double scale, boolean fixed) {
    Location location = PaperPositions.toLocation(position);
    // Bukkit runs the consumer before the entity enters the world, so viewers never see an
    // undressed or untagged display.
    TextDisplay display =
        location
            .getWorld()
            .spawn(
                location,
                TextDisplay.class,
                text -> {
                  text.text(this.text.render(message).compact());
                  text.setBillboard(fixed ? Display.Billboard.FIXED : Display.Billboard.CENTER);
                  scale(text, scale);
                  tag(text, tag);
                });
    // The UUID is the only handle kept; scaleText and remove look the entity up by it later.
    return display.getUniqueId();
  }

  @Override
  public UUID spawnLinkText(Position position, Message message, String tag, LinkLook look) {
    Location location = PaperPositions.toLocation(position);
    TextDisplay display =
        location
            .getWorld()
            .spawn(
                location,
                TextDisplay.class,
                text -> {
                  text.text(this.text.render(message).compact());
                  text.setBillboard(
                      switch (look.billboard()) {
                        case "fixed" -> Display.Billboard.FIXED;
                        case "vertical" -> Display.Billboard.VERTICAL;
                        default -> Display.Billboard.CENTER;
                      });
                  // The look's background is read as a packed ARGB int, so its high byte is the
                  // alpha.
                  text.setBackgroundColor(Color.fromARGB(look.background()));
                  text.setShadowed(look.shadow());
                  if (look.fullBright()) {
                    // Full block and sky light, so the text reads the same in a dark cave as in
                    // daylight.
                    text.setBrightness(new Display.Brightness(15, 15));
                  }
                  scale(text, look.scale());
                  // tag() marks the entity persistent, so it must run before the
                  // setPersistent(false) below; with the order reversed, link text would be saved
                  // with its chunk.
                  tag(text, tag);
                  // Never saved with its chunk, and marked with the link-text scoreboard tag.
                  text.setPersistent(false);
                  text.addScoreboardTag(LINK_TEXT);
                });
    return display.getUniqueId();
  }

  @Override
  public void preview(PlayerId viewer, Optional<Figure> figure) {
    if (outlines != null) {
      outlines.preview(viewer, figure, this::previewed);
    }
  }

  /**
   * Dresses the preview mannequin as the figure -- profile, name, pose, gear -- glowing, and
   * shielded like {@link #spawnFigure}'s mannequins.
   */
  private void previewed(Mannequin ghost, Figure figure) {
    // With no skin and no profile id, the mannequin keeps its default look.
    profile(figure).ifPresent(ghost::setProfile);
    ghost.customName(text.render(figure.name()).compact());
    ghost.setCustomNameVisible(true);
    ghost.setImmovable(true);
    ghost.setInvulnerable(true);
    ghost.setGravity(false);
    ghost.setAI(false);
    ghost.setCollidable(false);
    // Glowing sets the preview apart from a placed figure; unlike spawnFigure, this method neither
    // silences nor tags it.
    ghost.setGlowing(true);
    ghost.setPose(pose(figure.pose()), true);
    // Stops at the shorter of the slot list and the gear list: extra gear past six entries is
    // dropped, and a short list leaves the later slots untouched.
    for (int i = 0; i < FIGURE_SLOTS.size() && i < figure.equipment().size(); i++) {
      ghost
          .getEquipment()
          .setItem(FIGURE_SLOTS.get(i), copy(figure.equipment().get(i)));
    }
  }

  @Override
  public UUID spawnHitbox(Position position, double width, double height, String tag) {
    Location location = PaperPositions.toLocation(position);
    Interaction box =
        location
            .getWorld()
            .spawn(
                location,
                Interaction.class,
                interaction -> {
                  interaction.setInteractionWidth((float) width);
                  interaction.setInteractionHeight((float) height);
                  // Makes the hitbox answer interactions, as a link target needs.
                  interaction.setResponsive(true);
                  // As with link text, tag() must run before setPersistent(false), or the hitbox
                  // would be saved.
                  tag(interaction, tag);
                  interaction.setPersistent(false);
                  interaction.addScoreboardTag(LINK_TEXT);
                });
    return box.getUniqueId();
  }

  @Override
  public boolean scaleText(UUID id, double scale) {
    // Returns false for an unknown UUID or for any entity that is not a text display.
    if (!(server.getEntity(id) instanceof TextDisplay text)) {
      return false;
    }
    scale(text, scale);
    return true;
  }

  /**
   * Scales a display by replacing only the scale of its current transformation, so its translation
   * and rotations survive.
   */
  private static void scale(Display display, double scale) {
    // For example, a translation of (0, 0.5, 0) survives a call with scale 2, which only swaps the
    // scale vector to (2, 2, 2); scaling is always uniform.
    Transformation now = display.getTransformation();
    float s = (float) scale;
    display.setTransformation(
        new Transformation(
            now.getTranslation(), now.getLeftRotation(), new Vector3f(s, s, s),
            now.getRightRotation()));
  }

  /**
   * Spawns the figure as a mannequin, or as an armour stand via {@link #spawnStand} for an
   * armour-stand figure. A {@link Figure#named()} figure shows its name; an unnamed one shows no
   * name and has no description.
   */
  @Override
  public UUID spawnFigure(Figure figure) {
    Location location = PaperPositions.toLocation(figure.at());
    // Armour-stand figures take a wholly separate path and never become mannequins.
    if (figure.kind() == Figure.Kind.ARMOUR_STAND) {
      return spawnStand(location, figure);
    }
    Mannequin mannequin =
        location
            .getWorld()
            .spawn(
                location,
                Mannequin.class,
                it -> {
                  profile(figure).ifPresent(it::setProfile);
                  if (figure.named()) {
                    it.customName(text.render(figure.name()).compact());
                    it.setCustomNameVisible(true);
                  } else {
                    it.setCustomNameVisible(false);
                    // An unnamed mannequin also has its description line cleared, so nothing
                    // floats above it.
                    it.setDescription(null);
                  }
                  it.setImmovable(true);
                  it.setInvulnerable(true);
                  it.setGravity(false); // pin in the air where it was spawned
                  it.setSilent(true);
                  it.setAI(false);
                  it.setCollidable(false);
                  it.setPose(pose(figure.pose()), true);
                  EntityEquipment equipment = it.getEquipment();
                  for (int i = 0; i < FIGURE_SLOTS.size() && i < figure.equipment().size(); i++) {
                    EquipmentSlot slot = FIGURE_SLOTS.get(i);
                    equipment.setItem(slot, copy(figure.equipment().get(i)));
                  }
                  // Tagging comes last, after all the dressing, so the entity is marked persistent
                  // along with its full setup.
                  tag(it, figure.tag());
                });
    return mannequin.getUniqueId();
  }

  /**
   * Draws a figure as an armour stand with arms, every figure slot locked, and the figure's
   * likeness worn as a player head.
   */
  private UUID spawnStand(Location location, Figure figure) {
    ArmorStand stand =
        location
            .getWorld()
            .spawn(
                location,
                ArmorStand.class,
                it -> {
                  // An unnamed stand just never receives a custom name; nothing is hidden
                  // explicitly.
                  if (figure.named()) {
                    it.customName(text.render(figure.name()).compact());
                    it.setCustomNameVisible(true);
                  }
                  it.setArms(true);
                  it.setInvulnerable(true);
                  it.setGravity(false);
                  it.setSilent(true);
                  // Lock every figure slot against every kind of change.
                  for (EquipmentSlot slot : FIGURE_SLOTS) {
                    // Every lock type on every slot, head included, so players can neither take,
                    // swap nor add gear.
                    for (ArmorStand.LockType lock : ArmorStand.LockType.values()) {
                      it.addEquipmentLock(slot, lock);
                    }
                  }
                  // The head slot is skipped here; it wears the figure's head below.
                  EntityEquipment equipment = it.getEquipment();
                  // Starting at 1 skips index 0 only because HEAD is first in FIGURE_SLOTS;
                  // reordering that list would skip the wrong slot.
                  for (int i = 1; i < FIGURE_SLOTS.size() && i < figure.equipment().size(); i++) {
                    equipment.setItem(FIGURE_SLOTS.get(i), copy(figure.equipment().get(i)));
                  }
                  // The likeness always takes the head, whatever the figure's first gear entry
                  // holds.
                  equipment.setItem(EquipmentSlot.HEAD, head(figure));
                  tag(it, figure.tag());
                });
    return stand.getUniqueId();
  }

  /** The head a drawn stand wears: a player head with the figure's profile, marked archived. */
  private ItemStack head(Figure figure) {
    ItemStack head = ItemStack.of(Material.PLAYER_HEAD);
    // With no profile, the stand wears a plain, faceless player head.
    profile(figure).ifPresent(profile -> head.setData(DataComponentTypes.PROFILE, profile));
    head.editPersistentDataContainer(data -> data.set(archivedKey, PersistentDataType.BOOLEAN, true));
    return head;
  }

  /**
   * The Bukkit pose for the design's pose name; an unknown name stands, so a figure with a blank or
   * renamed pose still draws.
   */
  private static Pose pose(Optional<String> name) {
    // An empty pose reads as "standing"; an unlisted name such as "crawling" also gives STANDING.
    return switch (name.orElse("standing")) {
      case "crouching" -> Pose.SNEAKING;
      case "swimming" -> Pose.SWIMMING;
      case "fall-flying" -> Pose.FALL_FLYING;
      case "sleeping" -> Pose.SLEEPING;
      default -> Pose.STANDING;
    };
  }

  /** Whether the entity's substance matches the design (see the interface). */
  @Override
  public boolean drawnAs(UUID figure, Figure.Kind kind, Optional<String> pose) {
    // The switch needs case null: getEntity returns null for a missing entity, and a pattern
    // switch on null would throw otherwise.
    return switch (server.getEntity(figure)) {
      // A stand's pose is never compared, only its kind.
      case ArmorStand ignored -> kind == Figure.Kind.ARMOUR_STAND;
      // A mannequin must also hold the expected pose: a "sleeping" design drawn standing reports
      // false.
      case Mannequin m -> kind == Figure.Kind.MANNEQUIN && m.getPose() == pose(pose);
      case null, default -> false; // gone, or neither kind of figure
    };
  }

  /**
   * The resolvable profile a figure wears: one carrying the figure's skin when given, else the
   * figure's profile resolved by UUID.
   */
  private static Optional<ResolvableProfile> profile(Figure figure) {
    // A skin takes priority over a profile id when both are present.
    if (figure.skin().isPresent()) {
      return Optional.of(profile(figure, figure.skin().get()));
    }
    // Neither skin nor profile id gives empty, and the figure keeps its default look.
    return figure
        .profile()
        .map(id -> ResolvableProfile.resolvableProfile().uuid(id.uuid()).build());
  }

  /**
   * A resolvable profile carrying the skin as its {@code textures} property, with its signature
   * when signed. The name is the figure's tag sanitised to the name charset and capped at the
   * profile cap; the UUID is derived from the tag.
   */
  private static ResolvableProfile profile(Figure figure, Skin skin) {
    // Any character outside letters, digits and underscore becomes "_". For example,
    // "garden:rose-1" becomes "garden_rose_1", 13 characters and kept whole, while a 20-character
    // tag is cut to its first 16.
    String name = figure.tag().replaceAll("[^A-Za-z0-9_]", "_");
    // The UUID is hashed from the raw tag rather than the sanitised name, so the same tag always
    // yields the same UUID, and two tags that sanitise alike still differ.
    return ResolvableProfile.resolvableProfile()
        .name(name.substring(0, Math.min(PROFILE_NAME, name.length())))
        .uuid(UUID.nameUUIDFromBytes(figure.tag().getBytes(StandardCharsets.UTF_8)))
        .addProperty(
            new ProfileProperty(
                "textures", skin.value(), skin.signature().orElse(null)))
        .build();
  }

  @Override
  public UUID spawnItem(Position position, NeutralItem item, String tag) {
    Location location = PaperPositions.toLocation(position);
    ItemDisplay display =
        location
            .getWorld()
            .spawn(
                location,
                ItemDisplay.class,
                it -> {
                  // Wrapped in Optional so the item goes through the same decode-and-archive path
                  // as figure gear.
                  it.setItemStack(copy(Optional.of(item)));
                  // Vertical billboarding turns the item to face viewers around the vertical axis
                  // only.
                  it.setBillboard(Display.Billboard.VERTICAL);
                  tag(it, tag);
                });
    return display.getUniqueId();
  }

  /**
   * An unknown UUID gives an empty Optional and nothing happens, the same as for an untagged
   * entity.
   */
  @Override
  public void remove(UUID id) {
    // Only entities carrying our tag are removed.
    Optional.ofNullable(server.getEntity(id))
        .filter(it -> it.getPersistentDataContainer().has(tagKey))
        .ifPresent(Entity::remove);
  }

  @Override
  public int removeTagged(Position min, Position max, String tagPrefix) {
    // The world comes from min's dimension alone; max is assumed to share it, and an unknown
    // dimension removes nothing.
    Optional<World> world = PaperPositions.world(min.dimension());
    if (world.isEmpty()) {
      return 0;
    }
    int removed = 0;
    for (Entity entity : world.get().getNearbyEntities(box(min, max))) {
      String tag = entity.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING);
      // The match is by prefix, so a prefix of "plot-1" also removes entities tagged "plot-10".
      if (tag != null && tag.startsWith(tagPrefix)) {
        entity.remove();
        removed++;
      }
    }
    return removed;
  }

  /** Everything we tagged inside the box, with its tag and position. */
  @Override
  public List<Shown> tagged(Position min, Position max) {
    // An unknown dimension yields an empty list rather than an error.
    Optional<World> world = PaperPositions.world(min.dimension());
    if (world.isEmpty()) {
      return List.of();
    }
    List<Shown> shown = new ArrayList<>();
    for (Entity entity : world.get().getNearbyEntities(box(min, max))) {
      // Untagged entities in the box are skipped; tagged ones report their current location, not
      // where they were spawned.
      tagOf(entity)
          .ifPresent(tag -> shown.add(new Shown(entity.getUniqueId(), tag, PaperPositions.toPosition(entity.getLocation()))));
    }
    return shown;
  }

  /**
   * Whether the entity is a figure wearing exactly this gear, slot by slot, by similarity and
   * amount. An armour stand's head is not compared; it wears the figure's likeness.
   */
  @Override
  public boolean wears(UUID figure, List<Optional<NeutralItem>> equipment) {
    // Covers both mannequins and armour stands; a missing entity or one that is not living fails
    // the check.
    if (!(server.getEntity(figure) instanceof LivingEntity living)) {
      return false;
    }
    EntityEquipment worn = living.getEquipment();
    if (worn == null) {
      return false;
    }
    // All six slots are checked even when the gear list is shorter; a slot with no entry is
    // expected to be empty.
    for (int i = 0; i < FIGURE_SLOTS.size(); i++) {
      if (living instanceof ArmorStand && FIGURE_SLOTS.get(i) == EquipmentSlot.HEAD) {
        continue; // the head is worn by the likeness, not by the bar's slot
      }
      // The expected item is built with the same copy() used at spawn time, so archive marks and
      // decoding match on both sides.
      ItemStack expected =
          copy(i < equipment.size() ? equipment.get(i) : Optional.empty());
      ItemStack actual = worn.getItem(FIGURE_SLOTS.get(i));
      // Both empty passes; only one empty fails; otherwise similarity and count must both agree,
      // so 16 expected torches against 15 worn fails.
      if (expected.isEmpty() != actual.isEmpty()
          || (!expected.isEmpty()
              && (!expected.isSimilar(actual) || expected.getAmount() != actual.getAmount()))) {
        return false;
      }
    }
    return true;
  }

  /** The tag engine displays carry on their entity, if they are ours at all. */
  Optional<String> tagOf(Entity entity) {
    // Empty for anything not carrying tagKey, which is how outside entities are told apart.
    return Optional.ofNullable(entity.getPersistentDataContainer().get(tagKey, PersistentDataType.STRING));
  }

  /** The box spanning the given block range, inclusive at both ends. */
  private static BoundingBox box(Position min, Position max) {
    // The +1 on the max corner makes it inclusive: min (0, 64, 0) and max (2, 64, 2) give a box
    // from 0 to 3, 64 to 65 and 0 to 3, which is 3×1×3 blocks.
    return new BoundingBox(
        min.blockX(),
        min.blockY(),
        min.blockZ(),
        max.blockX() + 1,
        max.blockY() + 1,
        max.blockZ() + 1);
  }

  /** The equipment slots, in the order of a figure's gear list. */
  private static final List<EquipmentSlot> FIGURE_SLOTS =
      List.of(
          EquipmentSlot.HEAD,
          EquipmentSlot.CHEST,
          EquipmentSlot.LEGS,
          EquipmentSlot.FEET,
          EquipmentSlot.HAND,
          EquipmentSlot.OFF_HAND);

  // --- Internals ---

  private void tag(Entity entity, String tag) {
    // Tagged entities persist with their chunk and carry the tag in their data container.
    entity.setPersistent(true);
    // Overwrites any earlier tag under the same key, so retagging an entity replaces it rather
    // than adding a second one.
    entity.getPersistentDataContainer().set(tagKey, PersistentDataType.STRING, tag);
  }

  private ItemStack copy(Optional<NeutralItem> item) {
    // Every item worn or shown passes through here: decoded from the neutral form, then marked by
    // archivedTag.
    return archivedTag.tag(codec.decode(item));
  }
}
