// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.inventory;

import com.destroystokyo.paper.profile.ProfileProperty;
import io.papermc.paper.datacomponent.DataComponentType;
import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataContainerView;
import org.bukkit.persistence.PersistentDataMap;
import standin.Nbt;

/**
 * A type, an amount and the meta. Its bytes are vanilla item NBT (gzip): DataVersion, id, count and
 * the components it carries (custom_name, lore, custom_data, profile, bundle_contents, container,
 * fireworks); meta copies and comparisons go through them.
 */
public class ItemStack implements Cloneable {
    /**
     * Serialized stacks carry this fixed data version, where Paper writes the running server's
     * own.
     */
    private static final int DATA_VERSION = 4556;
    private static final Set<Material> CONTAINERS = EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
            Material.HOPPER, Material.DISPENSER, Material.DROPPER, Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER,
            Material.BREWING_STAND, Material.CRAFTER);
    private static final List<String> SHAPES = List.of("small_ball", "large_ball", "star", "burst", "creeper");
    private final Material type;
    private int amount;
    private Meta meta;

    private ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack of(Material type) { return of(type, 1); }
    public static ItemStack of(Material type, int amount) { return new ItemStack(type, amount); }
    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Reads only the material's limit; Paper also honors a max_stack_size component on the stack.
     */
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean hasItemMeta() { return meta != null && !meta.write().isEmpty(); }

    /** A copy of the meta, null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : clone().meta(); }

    /**
     * Keeps the given object itself and always returns true; Bukkit stores a copy and returns
     * false for meta that does not fit the type, and meta not made by this class fails the cast
     * here.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = (Meta) meta;
        return true;
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) { return editMeta(ItemMeta.class, edit); }

    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> edit) {
        ItemMeta copy = getItemMeta();
        if (!kind.isInstance(copy)) return false;
        edit.accept(kind.cast(copy));
        return setItemMeta(copy);
    }

    public PersistentDataContainerView getPersistentDataContainer() { return type.isAir() ? new PersistentDataMap() : meta().data; }

    public boolean editPersistentDataContainer(Consumer<PersistentDataContainer> edit) {
        if (type.isAir()) return false;
        edit.accept(meta().data);
        return true;
    }

    /**
     * Stores only profile values and drops every other component, where Paper sets any valued
     * component.
     */
    public <T> void setData(DataComponentType.Valued<T> component, T value) {
        if (value instanceof ResolvableProfile profile) meta().profile = profile;
    }

    /**
     * Answers only PROFILE; every other component reads as null here, whatever the stack holds.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> component) {
        return component == DataComponentTypes.PROFILE && meta != null ? (T) meta.profile : null;
    }

    /** Same type and components, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Arrays.equals(Nbt.bytes(components()), Nbt.bytes(other.components()));
    }

    public byte[] serializeAsBytes() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", DATA_VERSION);
        root.putAll(tag());
        return Nbt.bytes(root);
    }

    /** @throws IllegalArgumentException when the bytes are no item NBT or name an unknown item */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try {
            return read(Nbt.read(bytes));
        } catch (IOException unreadable) {
            throw new IllegalArgumentException("Not item NBT", unreadable);
        }
    }

    @Override
    public ItemStack clone() { return read(tag()); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }

    /**
     * Hashes only type and amount; Bukkit's hash also covers the meta.
     */
    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + components() : "") + "}"; }

    private Meta meta() {
        if (meta == null) meta = Meta.of(type);
        return meta;
    }

    private Map<String, Object> components() { return meta == null ? Map.of() : meta.write(); }

    private Map<String, Object> tag() {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("id", type.getKey().asString());
        tag.put("count", amount);
        Map<String, Object> components = components();
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    private static ItemStack read(Map<String, Object> tag) {
        Material type = Material.matchMaterial(String.valueOf(tag.get("id")));
        if (type == null) throw new IllegalArgumentException("Unknown item " + tag.get("id"));
        var stack = new ItemStack(type, tag.get("count") instanceof Number n ? n.intValue() : 1);
        Map<String, Object> components = Nbt.map(tag.get("components"));
        if (!components.isEmpty()) stack.meta().read(components);
        return stack;
    }

    private static Object nbt(Component text) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("text", text instanceof TextComponent plain ? plain.content()
                : PlainTextComponentSerializer.plainText().serialize(text.children(List.of())));
        if (text.color() != null) out.put("color", text.color() instanceof NamedTextColor named
                ? NamedTextColor.NAMES.key(named) : text.color().asHexString());
        text.decorations().forEach((decoration, state) -> {
            if (state != TextDecoration.State.NOT_SET) out.put(TextDecoration.NAMES.key(decoration), bit(state == TextDecoration.State.TRUE));
        });
        if (!text.children().isEmpty()) out.put("extra", text.children().stream().map(ItemStack::nbt).toList());
        return out;
    }

    /** An ordered map of the key, value pairs, so equal items write equal bytes. */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static byte bit(boolean on) { return (byte) (on ? 1 : 0); }

    private static Component component(Object nbt) {
        if (nbt instanceof String plain) return Component.text(plain);
        Map<String, Object> in = Nbt.map(nbt);
        var text = Component.text().content(String.valueOf(in.getOrDefault("text", "")));
        if (in.get("color") instanceof String color)
            text.color(color.startsWith("#") ? TextColor.fromHexString(color) : NamedTextColor.NAMES.value(color));
        for (TextDecoration decoration : TextDecoration.values())
            if (in.get(TextDecoration.NAMES.key(decoration)) instanceof Byte on) text.decoration(decoration, on != 0);
        for (Object child : Nbt.list(in.get("extra"))) text.append(component(child));
        return text.build();
    }

    private static class Meta implements ItemMeta {
        final Material type;
        Component name;
        List<Component> lore = List.of();
        PersistentDataMap data = new PersistentDataMap();
        ResolvableProfile profile;

        Meta(Material type) { this.type = type; }

        static Meta of(Material type) {
            if (type == Material.BUNDLE) return new Bundle(type);
            if (type == Material.FIREWORK_ROCKET) return new Fireworks(type);
            // Only these containers and shulker boxes get BlockStateMeta here; Bukkit also gives
            // it to other block-entity items such as signs and spawners.
            return CONTAINERS.contains(type) || type.name().endsWith("SHULKER_BOX") ? new States(type) : new Meta(type);
        }

        @Override public void displayName(Component name) { this.name = name; }
        @Override public void customName(Component name) { this.name = name; }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }
        @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

        Map<String, Object> write() {
            Map<String, Object> out = new LinkedHashMap<>();
            if (name != null) out.put("minecraft:custom_name", nbt(name));
            if (!lore.isEmpty()) out.put("minecraft:lore", lore.stream().map(ItemStack::nbt).toList());
            if (!data.isEmpty()) out.put("minecraft:custom_data", Map.of("PublicBukkitValues", data.toMap()));
            if (profile != null) {
                Map<String, Object> p = new LinkedHashMap<>();
                if (profile.name() != null) p.put("name", profile.name());
                UUID id = profile.uuid();
                if (id != null) p.put("id", new int[] {(int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                        (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()});
                p.put("properties", profile.properties().stream().map(property -> {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("name", property.getName());
                    entry.put("value", property.getValue());
                    if (property.getSignature() != null) entry.put("signature", property.getSignature());
                    return entry;
                }).toList());
                out.put("minecraft:profile", p);
            }
            return out;
        }

        void read(Map<String, Object> in) {
            if (in.containsKey("minecraft:custom_name")) name = component(in.get("minecraft:custom_name"));
            lore = Nbt.list(in.get("minecraft:lore")).stream().map(ItemStack::component).toList();
            data = new PersistentDataMap(Nbt.map(Nbt.map(in.get("minecraft:custom_data")).get("PublicBukkitValues")));
            if (in.get("minecraft:profile") instanceof Map<?, ?>) {
                Map<String, Object> p = Nbt.map(in.get("minecraft:profile"));
                var built = ResolvableProfile.resolvableProfile();
                built.name((String) p.get("name"));
                if (p.get("id") instanceof int[] id)
                    built.uuid(new UUID((long) id[0] << 32 | id[1] & 0xFFFFFFFFL, (long) id[2] << 32 | id[3] & 0xFFFFFFFFL));
                for (Object o : Nbt.list(p.get("properties"))) {
                    Map<String, Object> entry = Nbt.map(o);
                    built.addProperty(new ProfileProperty((String) entry.get("name"), (String) entry.get("value"), (String) entry.get("signature")));
                }
                profile = built.build();
            }
        }
    }

    private static final class Bundle extends Meta implements BundleMeta {
        List<ItemStack> items = List.of();

        Bundle(Material type) { super(type); }

        @Override public List<ItemStack> getItems() { return items; }
        @Override public void setItems(List<ItemStack> items) { this.items = items == null ? List.of() : List.copyOf(items); }

        @Override
        Map<String, Object> write() {
            Map<String, Object> out = super.write();
            if (!items.isEmpty()) out.put("minecraft:bundle_contents", items.stream().map(ItemStack::tag).toList());
            return out;
        }

        @Override
        void read(Map<String, Object> in) {
            super.read(in);
            items = Nbt.list(in.get("minecraft:bundle_contents")).stream().map(item -> ItemStack.read(Nbt.map(item))).toList();
        }
    }

    private static final class States extends Meta implements BlockStateMeta {
        BlockState state;

        States(Material type) { super(type); }

        @Override public boolean hasBlockState() { return state != null; }
        @Override public void setBlockState(BlockState state) { this.state = state; }

        @Override
        public BlockState getBlockState() {
            if (state == null) state = type.createBlockData().createBlockState();
            return state;
        }

        @Override
        Map<String, Object> write() {
            Map<String, Object> out = super.write();
            // Only container contents are written, so a clone or a byte round trip drops any other
            // block-state data, which Paper keeps.
            if (!(state instanceof Container container)) return out;
            List<Object> slots = new ArrayList<>();
            ItemStack[] contents = container.getSnapshotInventory().getContents();
            for (int slot = 0; slot < contents.length; slot++)
                if (contents[slot] != null && !contents[slot].isEmpty()) slots.add(map("slot", slot, "item", contents[slot].tag()));
            if (!slots.isEmpty()) out.put("minecraft:container", slots);
            return out;
        }

        @Override
        void read(Map<String, Object> in) {
            super.read(in);
            for (Object o : Nbt.list(in.get("minecraft:container"))) {
                Map<String, Object> entry = Nbt.map(o);
                ((Container) getBlockState()).getSnapshotInventory().setItem((Integer) entry.get("slot"), ItemStack.read(Nbt.map(entry.get("item"))));
            }
        }
    }

    private static final class Fireworks extends Meta implements FireworkMeta {
        final List<FireworkEffect> effects = new ArrayList<>();
        int power;

        Fireworks(Material type) { super(type); }

        @Override public void addEffect(FireworkEffect effect) { effects.add(effect); }
        /**
         * Takes any power, unlike Bukkit, which rejects values below 0 or above 255; write keeps
         * only the low byte, so 300 is written as 44.
         */
        @Override public void setPower(int power) { this.power = power; }

        @Override
        Map<String, Object> write() {
            Map<String, Object> out = super.write();
            if (power == 0 && effects.isEmpty()) return out;
            out.put("minecraft:fireworks", map("flight_duration", (byte) power, "explosions", effects.stream().map(effect -> map(
                    "shape", SHAPES.get(effect.getType().ordinal()), "colors", rgb(effect.getColors()),
                    "fade_colors", rgb(effect.getFadeColors()), "has_trail", bit(effect.hasTrail()))).toList()));
            return out;
        }

        @Override
        void read(Map<String, Object> in) {
            super.read(in);
            Map<String, Object> fireworks = Nbt.map(in.get("minecraft:fireworks"));
            power = fireworks.get("flight_duration") instanceof Byte b ? b : 0;
            for (Object o : Nbt.list(fireworks.get("explosions"))) {
                Map<String, Object> e = Nbt.map(o);
                effects.add(new FireworkEffect(FireworkEffect.Type.values()[SHAPES.indexOf(e.get("shape"))], colors(e.get("colors")),
                        colors(e.get("fade_colors")), Objects.equals(e.get("has_trail"), (byte) 1)));
            }
        }

        private static int[] rgb(List<Color> colors) { return colors.stream().mapToInt(Color::asRGB).toArray(); }

        private static List<Color> colors(Object rgb) {
            return rgb instanceof int[] values ? Arrays.stream(values).mapToObj(c -> Color.fromARGB(0xFF000000 | c)).toList() : List.of();
        }
    }
}
