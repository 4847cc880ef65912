// Part of the stand-in server: what a player does by hand (items, blocks, entities) and in menus and dialogs.
package standin;

import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.MultiActionType;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * The verbs {@code give}, {@code place}, {@code break}, {@code click}, {@code menu}, {@code choose} and {@code see}: each
 * fires the event the game would and, unless it ends cancelled, does what the game would do after it.
 */
final class Hands {
    private Hands() {}

    /** {@code give <name> <item> [count]}, as the vanilla command: into the first free slots. */
    static void give(SPlayer p, String item, int count) {
        Material type = Material.matchMaterial(item);
        if (type == null || !type.isItem()) {
            Log.line("[server] There is no item " + item);
            return;
        }
        p.inventory.addItem(ItemStack.of(type, count));
        Log.line("[server] " + p.name + " got " + count + " " + type.getKey());
    }

    /** {@code place|break|click <name> <x> <y> <z> [left] [sneak]} in the player's world. */
    static void block(SPlayer p, String[] w) {
        Block block = p.world.getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
        var player = (Player) p.self;
        ItemStack hand = p.inventory.getItemInMainHand();
        switch (w[0]) {
            // A break that goes ahead only turns the block to air: nothing drops and no
            // BlockDropItemEvent follows, unlike the game in survival, and the event's drop and
            // experience settings are never read.
            case "place" -> {
                if (hand.isEmpty() || !hand.getType().isBlock()) {
                    Log.line("[server] " + p.name + " holds no block");
                    return;
                }
                BlockData before = block.getBlockData();
                block.setType(hand.getType());
                if (!p.server.call(new BlockPlaceEvent(block, hand, player, EquipmentSlot.HAND))) {
                    block.setBlockData(before, false);
                    Log.line("[server] " + p.name + "'s placing was cancelled");
                } else if (p.props.get("GameMode") != GameMode.CREATIVE) hand.setAmount(hand.getAmount() - 1);
            }
            case "break" -> {
                if (p.server.call(new BlockBreakEvent(block, player))) block.setType(Material.AIR);
                else Log.line("[server] " + p.name + "'s breaking was cancelled");
            }
            default -> {
                boolean left = List.of(w).contains("left");
                p.props.put("TargetBlock", block);
                p.props.put("Sneaking", List.of(w).contains("sneak"));
                try {
                    click(p, player, block, left, hand);
                } finally {
                    p.props.put("Sneaking", false);
                }
            }
        }
    }

    /** An entity in the block (an interaction box first; displays have no hitbox) takes the click, else the block does; a container opens. */
    private static void click(SPlayer p, Player player, Block block, boolean left, ItemStack hand) {
        SBlock at = Obj.of(block);
        SEntity hit = null;
        for (SEntity e : p.world.entities()) {
            // An entity takes the click when its position floors to this block's coordinates,
            // unlike the game, which traces the player's view ray against hitboxes; an entity's
            // size and facing play no part, so a box reaching into this block from a neighbouring
            // one is missed.
            if (e instanceof SPlayer || e.type.name().endsWith("_DISPLAY") || (int) Math.floor(e.x) != at.x
                    || (int) Math.floor(e.y) != at.y || (int) Math.floor(e.z) != at.z) continue;
            if (hit == null || e.type == EntityType.INTERACTION) hit = e;
        }
        if (hit != null) {
            // A left click fires only PrePlayerAttackEntityEvent, and no attack or damage event
            // follows even when it is not cancelled, unlike the game.
            boolean done = left ? p.server.call(new PrePlayerAttackEntityEvent(player, (Entity) hit.self))
                    : p.server.call(new PlayerInteractEntityEvent(player, (Entity) hit.self, EquipmentSlot.HAND));
            Log.line("[server] " + p.name + " clicked " + hit.type + (done ? "" : " (cancelled)"));
            return;
        }
        // The face is always UP and no click position is given, whichever side the game would
        // report as hit.
        var event = new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                hand.isEmpty() ? null : hand, block, BlockFace.UP, EquipmentSlot.HAND);
        p.server.call(event);
        Log.line("[server] " + p.name + " clicked " + block.getType().getKey()
                + (event.useInteractedBlock() == org.bukkit.event.Event.Result.DENY ? " (denied)" : ""));
        if (!left && event.useInteractedBlock() != org.bukkit.event.Event.Result.DENY && (hand.isEmpty() || !Boolean.TRUE.equals(p.props.get("Sneaking")))
                && block.getState() instanceof org.bukkit.block.Container container) p.openInventory(container.getInventory());
    }

    /** {@code menu <name>}: the open dialog, else the open menu's filled slots. */
    static void menu(SPlayer p) {
        if (p.dialog != null) {
            var base = p.dialog.base();
            List<String> parts = new ArrayList<>();
            for (DialogBody body : base.body()) parts.add(StandIn.plain(((DialogBody.PlainMessage) body).contents()));
            for (DialogInput input : base.inputs()) {
                parts.add(input.key() + "=" + (initial(input) instanceof String s ? "\"" + s + "\"" : initial(input))
                        + (input instanceof SingleOptionDialogInput o
                        ? " " + o.entries().stream().map(SingleOptionDialogInput.OptionEntry::id).toList() : ""));
            }
            var buttons = ((MultiActionType) p.dialog.type()).actions();
            for (int i = 0; i < buttons.size(); i++) parts.add("[" + i + "] " + StandIn.plain(buttons.get(i).label()));
            Log.line("[server] " + p.name + "'s dialog " + StandIn.plain(base.title()) + ": " + String.join(" | ", parts));
            return;
        }
        SInventory top = p.view.top;
        if (top == p.crafting) {
            Log.line("[server] " + p.name + " has no menu open");
            return;
        }
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < top.getSize(); i++) if (top.get(i) != null) slots.add(i + " " + describe(top.get(i)));
        Log.line("[server] " + p.name + "'s menu " + StandIn.plain(top.title) + ": " + String.join(" | ", slots));
    }

    /**
     * {@code choose <name> <slot|button> [key=value ...]}: a left click on a slot of the open menu (the item goes to
     * the cursor unless the click is cancelled), or a press of a dialog button (by number or label, words joined by
     * dashes) sending the fields' values, each as shown unless given.
     */
    static void choose(SPlayer p, String[] w) {
        if (p.dialog != null) {
            var dialog = p.dialog;
            var buttons = ((MultiActionType) dialog.type()).actions();
            ActionButton button = null;
            for (int i = 0; i < buttons.size(); i++) {
                String label = StandIn.plain(buttons.get(i).label()).toLowerCase(Locale.ROOT).replace(' ', '-');
                if (w[2].equals(Integer.toString(i)) || w[2].equalsIgnoreCase(label)) button = buttons.get(i);
            }
            if (button == null) {
                Log.line("[server] " + p.name + "'s dialog has no button " + w[2]);
                return;
            }
            Map<String, Object> values = new HashMap<>();
            for (DialogInput input : dialog.base().inputs()) values.put(input.key(), initial(input));
            for (int i = 3; i < w.length; i++) {
                String[] kv = w[i].split("=", 2);
                values.put(kv[0], values.get(kv[0]) instanceof Boolean ? (Object) Boolean.valueOf(kv[1]) : kv[1].replace('_', ' '));
            }
            p.dialog = null;
            Log.line("[server] " + p.name + " pressed " + StandIn.plain(button.label()));
            if (button.action() instanceof DialogAction.CustomClickAction click) click.callback().accept(new DialogResponseView() {
                public Boolean getBoolean(String key) {
                    return values.get(key) instanceof Boolean b ? b : null;
                }

                public String getText(String key) {
                    return values.get(key) instanceof String s ? s : null;
                }
            }, (net.kyori.adventure.audience.Audience) p.self);
            return;
        }
        int slot = Integer.parseInt(w[2]);
        var view = p.view;
        Log.line("[server] " + p.name + " clicks slot " + slot + " of " + StandIn.plain(view.top.title));
        // Unlike the game, only a slot of the top menu moves anything, and the item replaces
        // whatever the cursor held instead of swapping or stacking with it; only left clicks are
        // ever produced.
        if (p.server.call(new InventoryClickEvent((InventoryView) view.self, (Player) p.self, slot, ClickType.LEFT))
                && slot < view.top.getSize() && view.top.get(slot) != null) {
            p.cursor = view.top.get(slot);
            view.top.set(slot, null);
            Log.line("[server] " + p.name + " took " + describe(p.cursor));
        }
    }

    /** What a dialog field holds until the player changes it. */
    private static Object initial(DialogInput input) {
        return switch (input) {
            case TextDialogInput t -> t.initial();
            case BooleanDialogInput b -> b.initial();
            case SingleOptionDialogInput o -> o.entries().stream().filter(SingleOptionDialogInput.OptionEntry::initial)
                    .map(SingleOptionDialogInput.OptionEntry::id).findFirst().orElse("");
            default -> "";
        };
    }

    /** {@code see <name> [radius]}: the displays, figures and items standing near the player, nearest first. */
    static void see(SPlayer p, double radius) {
        p.world.entities().stream().filter(e -> !(e instanceof SPlayer) && e.type != EntityType.INTERACTION
                        && Math.abs(e.x - p.x) <= radius && Math.abs(e.y - p.y) <= radius && Math.abs(e.z - p.z) <= radius)
                .sorted(java.util.Comparator.comparingDouble(e -> Math.hypot(e.x - p.x, e.z - p.z)))
                .forEach(e -> Log.line("[server] " + p.name + " sees " + e.type
                        + String.format(Locale.ROOT, " at %.1f %.1f %.1f", e.x, e.y, e.z)
                        + (e.props.get("Text") instanceof net.kyori.adventure.text.Component t
                        ? ": " + StandIn.plain(t).replace('\n', '/') : "")
                        + (e.props.get("ItemStack") instanceof ItemStack i ? ": " + describe(i) : "")));
    }

    /** The item's id and count, and its custom name if it has one. */
    static String describe(ItemStack item) {
        String name = "";
        try {
            Object custom = Nbt.map(Nbt.read(item.serializeAsBytes()).get("components")).get("minecraft:custom_name");
            if (custom != null) name = " \"" + text(custom) + "\"";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return item.getType().getKey() + " x" + item.getAmount() + name;
    }

    private static String text(Object nbt) {
        if (nbt instanceof String s) return s;
        var out = new StringBuilder(String.valueOf(Nbt.map(nbt).getOrDefault("text", "")));
        for (Object child : Nbt.list(Nbt.map(nbt).get("extra"))) out.append(text(child));
        return out.toString();
    }
}
