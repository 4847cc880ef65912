/*
 * Opens inventory menus (view-only, paged, withdraw and choice) and Paper dialog forms for online
 * players, and keeps the top half of every menu read-only. Each menu inventory is created around
 * one of three nested holders, and the holder's inventory field is filled in right after creation.
 * isViewOnly recognises a menu by its holder type, and the listener methods cancel clicks, drags,
 * creative actions and item moves on menus, then resync the client. Paged holders keep the current
 * page, which show redraws with arrow and label buttons in the bottom row. Chosen and Withdrawal
 * callbacks are stored on the holders and called from onClick.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Menus;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PagedView;
import com.syletia.seasons.core.port.PlayerId;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.jspecify.annotations.Nullable;

/**
 * The Bukkit side of {@link com.syletia.seasons.core.port.Menus}: menus are inventories,
 * holders tell ours apart, and a listener cancels everything on the top half.
 */
final class PaperMenus implements Menus, Listener {

  /**
   * Slots in one chest row; menu sizes are always whole multiples of it.
   */
  private static final int ROW = 9;

  /**
   * Six rows of nine, the largest chest inventory.
   */
  private static final int MAX_SLOTS = 54;

  /**
   * Slot 45 is the first slot of the sixth row, 49 its middle and 53 its last, so all three
   * buttons share the bottom row; withdraw clicks are accepted only below 45.
   */
  static final int PREVIOUS = 45;
  static final int LABEL = 49;
  static final int NEXT = 53;

  private final Server server;
  private final PaperPlayers players;
  private final PaperItemCodec codec;
  private final PaperText text;
  /**
   * Same key that button writes as a boolean and that tag is built from, so buttons and shown
   * items carry one marker.
   */
  private final NamespacedKey archivedKey;
  private final ArchivedTag tag;

  PaperMenus(
      Server server,
      PaperPlayers players,
      PaperItemCodec codec,
      PaperText text,
      NamespacedKey archivedKey) {
    this.server = server;
    this.players = players;
    this.codec = codec;
    this.text = text;
    this.archivedKey = archivedKey;
    this.tag = new ArchivedTag(archivedKey);
  }

  /**
   * The view-only inventory: exactly what was given, tagged so it can never be mistaken for a
   * backpack.
   */
  @Override
  public void openViewOnly(
      PlayerId viewer, Message title, List<Optional<NeutralItem>> items) {
    // An offline viewer is an error here, unlike close and openForm, which quietly do nothing.
    var player =
        players
            .player(viewer)
            .orElseThrow(() -> new IllegalStateException(viewer + " is offline"));
    // Rounds the item count up to whole rows, at least one row and at most six: 10 items give (10
    // + 8) / 9 = 2 rows, so 18 slots; 0 items give 9 slots; 70 items give 72, capped at 54.
    int slots = Math.min(MAX_SLOTS, Math.max(ROW, ((items.size() + ROW - 1) / ROW) * ROW));
    var holder = new ViewOnlyHolder();
    var inventory = server.createInventory(holder, slots, text.render(title));
    // createInventory needs the holder first, so the holder learns its inventory afterwards;
    // getInventory throws until this line has run.
    holder.inventory = inventory;
    // Items past the last slot are not shown.
    for (int i = 0; i < Math.min(slots, items.size()); i++)
      inventory.setItem(i, copy(items.get(i)));
    player.openInventory(inventory);
  }

  /** The paged menu with its own holder: the withdraw menus page with it, no second tab-maker. */
  @Override
  public void openPaged(PlayerId viewer, com.syletia.seasons.core.port.PagedView view, int startPage) {
    var player =
        players
            .player(viewer)
            .orElseThrow(() -> new IllegalStateException(viewer + " is offline"));
    var holder = new PagedHolder(view);
    var inventory = server.createInventory(holder, MAX_SLOTS, text.render(view.title()));
    holder.inventory = inventory;
    // Clamps the start page into range: with 5 pages a start of 9 becomes 4 and a start of -2
    // becomes 0.
    show(holder, Math.max(0, Math.min(startPage, view.pages().size() - 1)));
    player.openInventory(inventory);
  }

  /** The paged menu for withdrawing: a left or shift-left click on a shown item reports it. */
  @Override
  public void openWithdraw(
      PlayerId viewer, com.syletia.seasons.core.port.PagedView view, int startPage, Withdrawal taken) {
    var player =
        players
            .player(viewer)
            .orElseThrow(() -> new IllegalStateException(viewer + " is offline"));
    var holder = new PagedHolder(view);
    // A non-null taken is what makes this a withdraw menu; onClick reports item clicks only when
    // it is set.
    holder.taken = taken;
    var inventory = server.createInventory(holder, MAX_SLOTS, text.render(view.title()));
    holder.inventory = inventory;
    show(holder, Math.max(0, Math.min(startPage, view.pages().size() - 1)));
    player.openInventory(inventory);
  }

  @Override
  public void close(PlayerId viewer) {
    // Closes whatever the player has open, menu or not.
    players.player(viewer).ifPresent(Player::closeInventory);
  }

  /** Closes only our own view-only inventory; an open backpack is left alone. */
  @Override
  public void closeOwn(PlayerId viewer) {
    // Checks the top inventory so that only a menu of ours gets closed.
    players.player(viewer)
        .filter(player -> isViewOnly(player.getOpenInventory().getTopInventory()))
        .ifPresent(Player::closeInventory);
  }

  /**
   * A menu of buttons, one per choice, each with its icon (paper if the icon is no item) and label.
   * A left click on a button reports its index.
   */
  @Override
  public void openChoice(PlayerId viewer, Message title, List<Choice> choices, Chosen chosen) {
    var player =
        players
            .player(viewer)
            .orElseThrow(() -> new IllegalStateException(viewer + " is offline"));
    // Same row rounding and cap as openViewOnly.
    int slots = Math.min(MAX_SLOTS, Math.max(ROW, ((choices.size() + ROW - 1) / ROW) * ROW));
    var holder = new ChoiceHolder(choices.size(), chosen);
    var inventory = server.createInventory(holder, slots, text.render(title));
    holder.inventory = inventory;
    for (int i = 0; i < Math.min(slots, choices.size()); i++) {
      var choice = choices.get(i);
      // matchMaterial gives null for an unknown name, and a material without an item form cannot
      // be shown, so both fall back to paper.
      var icon = Material.matchMaterial(choice.icon());
      inventory.setItem(i, button(icon != null && icon.isItem() ? icon : Material.PAPER, choice.label()));
    }
    player.openInventory(inventory);
  }

  @Override
  public boolean openForm(PlayerId viewer, Form form, Answered answered) {
    // Returns false for an offline viewer instead of throwing, so the caller learns the form was
    // not shown.
    var found = players.player(viewer);
    if (found.isEmpty()) return false;
    var player = found.get();
    // fields first
    var inputs = new java.util.ArrayList<DialogInput>();
    for (var field : form.fields()) {
      switch (field) {
          // A text field needs a length of at least one, so a maxLength of 0 or less becomes 1.
          case Field.Text t -> inputs.add(
              io.papermc.paper.registry.data.dialog.input.DialogInput.text(
                      t.key(), text.render(t.label()))
                  .initial(t.initial())
                  .maxLength(Math.max(1, t.maxLength()))
                  .width(300)
                  .build());
          case Field.Choice c -> {
            var options = new java.util.ArrayList<SingleOptionDialogInput.OptionEntry>();
            // Options and labels are paired by index, and the option equal to initial is the one
            // preselected.
            for (int i = 0; i < c.options().size(); i++)
              options.add(
                  SingleOptionDialogInput.OptionEntry.create(
                      c.options().get(i),
                      text.render(c.labels().get(i)),
                      c.options().get(i).equals(c.initial())));
            inputs.add(
                io.papermc.paper.registry.data.dialog.input.DialogInput.singleOption(
                        c.key(), text.render(c.label()), options)
                    .build());
          }
          case Field.Toggle t -> inputs.add(
              io.papermc.paper.registry.data.dialog.input.DialogInput.bool(
                      t.key(), text.render(t.label()))
                  .initial(t.initial())
                  .build());
      }
    }
    var buttons = new java.util.ArrayList<ActionButton>();
    for (var button : form.buttons()) {
      // Each button gets no tooltip and a width of 150, and its callback answers with this
      // button's key.
      buttons.add(
          ActionButton.create(
              text.render(button.label()),
              null,
              150,
              DialogAction.customClick(
                  (view, audience) -> {
                    // Collects every field's value once the player clicks: toggles come out as
                    // true or false text, and any field whose text reads back as null is left out
                    // of the map.
                    var values = new java.util.HashMap<String, String>();
                    for (var field : form.fields())
                      // toggles are read as booleans, everything else as text
                      if (field instanceof Field.Toggle)
                        values.put(field.key(), String.valueOf(view.getBoolean(field.key())));
                      else {
                        var value = view.getText(field.key());
                        if (value != null) values.put(field.key(), value);
                      }
                    answered.answered(button.key(), values);
                  },
                  ClickCallback.Options.builder()
                      .uses(1)
                      .lifetime(Duration.ofMinutes(10))
                      .build())));
    }
    var body = new java.util.ArrayList<DialogBody>();
    for (var line : form.body()) body.add(DialogBody.plainMessage(text.render(line)));
    // A multi-action dialog lays the buttons out in two columns, and escape closes it without an
    // answer.
    var dialog =
        Dialog.create(
            factory ->
                factory
                    .empty()
                    .base(
                        DialogBase.builder(text.render(form.title()))
                            .body(body)
                            .inputs(inputs)
                            .canCloseWithEscape(true)
                            .build())
                    .type(DialogType.multiAction(buttons).columns(2).build()));
    player.showDialog(dialog);
    return true;
  }

  /**
   * Cancels every click while one of our menus is on top. In a choice menu a left click on a button
   * reports its index; in a paged menu the arrows turn pages, and in a withdraw menu a left or
   * shift-left click on a shown item reports page and slot. The clicker is resynced each time.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  void onClick(InventoryClickEvent event) {
    // Inventories that are not menus of ours pass through untouched.
    if (!isViewOnly(event.getView().getTopInventory())) return;
    // Cancelled before any branch, so no click can ever move an item in or out of a menu.
    event.setCancelled(true);
    if (event.getView().getTopInventory().getHolder(false)
        instanceof ChoiceHolder choice) {
      // Raw slots number the top inventory from 0 and go negative for clicks outside the window,
      // hence the range check below.
      int raw = event.getRawSlot();
      // resync before the callback runs
      resync(event.getWhoClicked());
      // Only a plain left click picks; other click types just resync.
      if (event.getClick() == ClickType.LEFT && raw >= 0 && raw < choice.count)
        choice.chosen.chosen(raw);
      return;
    }
    if (event.getView().getTopInventory().getHolder(false)
        instanceof PagedHolder paged && event.getClick() != ClickType.CREATIVE) {
      int raw = event.getRawSlot();
      // The arrows only turn pages when a neighbouring page exists, matching where show placed
      // them.
      if (raw == PREVIOUS && paged.page > 0) show(paged, paged.page - 1);
      else if (raw == NEXT && paged.page < paged.view.pages().size() - 1) show(paged, paged.page + 1);
      else if (paged.taken != null && raw >= 0 && raw < PREVIOUS
          && (event.getClick() == ClickType.LEFT || event.getClick() == ClickType.SHIFT_LEFT)
          && shows(paged, raw)) {
        // Resyncs before handing over, then returns so the client is not resynced a second time.
        resync(event.getWhoClicked());
        paged.taken.clicked(paged.page, raw);
        return;
      }
    }
    // Every other click in a menu, including arrow clicks, ends with a resync.
    resync(event.getWhoClicked());
  }

  /**
   * Lowest priority runs this handler before the others, so later listeners already see the event
   * cancelled.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  void onCreative(InventoryCreativeEvent event) {
    if (isViewOnly(event.getView().getTopInventory())) {
      event.setCancelled(true);
      resync(event.getWhoClicked());
    }
  }

  @EventHandler(priority = EventPriority.LOWEST)
  void onDrag(InventoryDragEvent event) {
    if (isViewOnly(event.getView().getTopInventory())) {
      event.setCancelled(true);
      resync(event.getWhoClicked());
    }
  }

  /**
   * Item moves between inventories are cancelled when either end is a menu.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  void onMove(InventoryMoveItemEvent event) {
    // View-only: nothing moves in or out, full stop.
    if (isViewOnly(event.getSource()) || isViewOnly(event.getDestination()))
      event.setCancelled(true);
  }

  /** Whether the slot shows an item; a click on an empty slot takes nothing. */
  private static boolean shows(PagedHolder holder, int slot) {
    var shown = holder.getInventory().getItem(slot);
    return shown != null && !shown.isEmpty();
  }

  /** Whether the inventory is one of our menus. */
  static boolean isViewOnly(Inventory inventory) {
    // Asks for the holder without a block-state snapshot; only the three holder types count as
    // menus.
    var holder = inventory.getHolder(false);
    return holder instanceof ViewOnlyHolder
        || holder instanceof PagedHolder
        || holder instanceof ChoiceHolder;
  }

  /**
   * Records the page before drawing, because onClick reads page to decide whether the arrows can
   * still turn.
   */
  private void show(PagedHolder holder, int page) {
    var inventory = holder.getInventory();
    holder.page = page;
    // Clearing first also drops the previous page's arrows, which are then put back only where a
    // page exists in that direction.
    inventory.clear();
    var items = holder.view.pages().get(page);
    // Items fill from slot 0; the buttons are written afterwards, so they win over any item at
    // slot 45, 49 or 53.
    for (int i = 0; i < items.size(); i++) inventory.setItem(i, copy(items.get(i)));
    if (page > 0) inventory.setItem(PREVIOUS, button(Material.ARROW, holder.view.previous()));
    // the page label sits in the middle of the bottom row
    inventory.setItem(LABEL, button(Material.PAPER, holder.view.pageLabels().get(page)));
    if (page < holder.view.pages().size() - 1)
      inventory.setItem(NEXT, button(Material.ARROW, holder.view.next()));
  }

  private ItemStack copy(Optional<NeutralItem> item) {
    // Decodes the neutral item, and an empty one too, then passes it through tag before it is
    // shown.
    return tag.tag(codec.decode(item));
  }

  private ItemStack button(Material material, Message label) {
    var button = ItemStack.of(material);
    // The label becomes the item's custom name, and the key marks it as a menu item.
    button.editMeta(meta -> meta.customName(text.render(label)));
    button.editPersistentDataContainer(
        data -> data.set(archivedKey, PersistentDataType.BOOLEAN, true));
    return button;
  }

  /** Sends the server's view of the inventory back to the client, undoing what it predicted. */
  private static void resync(HumanEntity who) {
    // Only players can be resynced; other entities are ignored.
    if (who instanceof Player player) player.updateInventory();
  }

  /** Holder of a choice menu: how many buttons it has and whom to tell about a pick. */
  static final class ChoiceHolder implements InventoryHolder {

    private final int count;
    private final Chosen chosen;
    /**
     * Null until the opening method sets it, just after creating the inventory.
     */
    private @Nullable Inventory inventory;

    ChoiceHolder(int count, Chosen chosen) {
      this.count = count;
      this.chosen = chosen;
    }

    @Override
    public Inventory getInventory() {
      if (inventory == null) throw new IllegalStateException("Menu not built yet");
      return inventory;
    }
  }

  /**
   * Holds a paged or withdraw menu: the view being paged, the page now shown and, for withdraws
   * only, the callback for picked items.
   */
  static final class PagedHolder implements InventoryHolder {

    private final PagedView view;
    /** Set for withdraw menus: a left or shift-left click on a shown item is reported here. */
    private @Nullable Withdrawal taken;
    /**
     * Zero-based index of the page now shown, changed only by show.
     */
    private int page;
    private @Nullable Inventory inventory;

    PagedHolder(PagedView view) {
      this.view = view;
    }

    @Override
    public Inventory getInventory() {
      if (inventory == null) throw new IllegalStateException("Menu not built yet");
      return inventory;
    }
  }

  /** Holder of a plain view-only menu. */
  static final class ViewOnlyHolder implements InventoryHolder {

    private @Nullable Inventory inventory;

    @Override
    public Inventory getInventory() {
      if (inventory == null) throw new IllegalStateException("Menu not built yet");
      return inventory;
    }
  }
}
