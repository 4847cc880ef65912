// Part of the stand-in server: blocks, block states (live or snapshot) and block data over a world's cells.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import org.bukkit.Instrument;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Note;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.BrushableBlock;
import org.bukkit.block.Campfire;
import org.bukkit.block.ChiseledBookshelf;
import org.bukkit.block.Container;
import org.bukkit.block.DecoratedPot;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.Jukebox;
import org.bukkit.block.Lectern;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.Sign;
import org.bukkit.block.Structure;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Bed;
import org.bukkit.block.data.type.Cake;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.Comparator;
import org.bukkit.block.data.type.NoteBlock;
import org.bukkit.block.data.type.Repeater;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.block.structure.UsageMode;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.ItemStack;

/** One position of a world. */
final class SBlock extends Obj {
    final SWorld world;
    final int x, y, z;

    SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return (World) world.self;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(getWorld(), x, y, z);
    }

    public Material getType() {
        return world.cell(x, y, z).type;
    }

    public void setType(Material type) {
        world.put(x, y, z, new SWorld.Cell(type));
    }

    /**
     * The physics flag is ignored and no neighbouring block is updated.
     */
    public void setType(Material type, boolean physics) {
        setType(type);
    }

    public BlockData getBlockData() {
        return Data.of(world.cell(x, y, z));
    }

    /**
     * The physics flag is ignored here too.
     */
    public void setBlockData(BlockData data, boolean physics) {
        Data d = of(data);
        SWorld.Cell old = world.cell(x, y, z);
        world.put(x, y, z, new SWorld.Cell(d.type, new TreeMap<>(d.states), d.type == old.type ? old.tile : new java.util.concurrent.ConcurrentHashMap<>()));
    }

    public BlockState getState() {
        return getState(true);
    }

    public BlockState getState(boolean snapshot) {
        SWorld.Cell cell = world.cell(x, y, z);
        if (!world.cells.containsKey(SWorld.pack(x, y, z))) world.cells.put(SWorld.pack(x, y, z), cell);
        return new State(world, x, y, z, snapshot ? cell.copy() : cell, !snapshot).as(tile(cell.type));
    }

    public boolean isSolid() {
        return getType().isSolid();
    }

    /**
     * Passable is taken as not solid here, whereas CraftBukkit checks whether the block's
     * collision shape is empty, so the two can disagree for some blocks.
     */
    public boolean isPassable() {
        return !isSolid();
    }

    public Object getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public String toString() {
        return "Block{" + world.key + " " + x + "," + y + "," + z + " " + getType() + "}";
    }

    /** The state interface of a material: a container, a sign, another tile, or a plain state. */
    static Class<?> tile(Material m) {
        String n = m.name();
        if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) return org.bukkit.block.Chest.class;
        if (n.equals("BARREL")) return Barrel.class;
        if (n.endsWith("SHULKER_BOX")) return ShulkerBox.class;
        if (n.matches("HOPPER|DISPENSER|DROPPER|CRAFTER|FURNACE|BLAST_FURNACE|SMOKER|BREWING_STAND")) return Container.class;
        if (n.endsWith("_SIGN")) return Sign.class;
        if (n.endsWith("CAMPFIRE")) return Campfire.class;
        if (n.startsWith("SUSPICIOUS_")) return BrushableBlock.class;
        return switch (n) {
            case "JUKEBOX" -> Jukebox.class;
            case "LECTERN" -> Lectern.class;
            case "CHISELED_BOOKSHELF" -> ChiseledBookshelf.class;
            case "DECORATED_POT" -> DecoratedPot.class;
            case "STRUCTURE_BLOCK" -> Structure.class;
            case "BEACON", "BELL", "BEEHIVE", "BEE_NEST", "SPAWNER", "TRIAL_SPAWNER", "VAULT", "ENDER_CHEST",
                 "ENCHANTING_TABLE", "PLAYER_HEAD", "DAYLIGHT_DETECTOR", "SCULK_SENSOR", "CALIBRATED_SCULK_SENSOR",
                 "SCULK_CATALYST", "SCULK_SHRIEKER", "CREAKING_HEART" -> TileState.class;
            default -> BlockState.class;
        };
    }

    static Data of(BlockData data) {
        return Obj.of(data);
    }

    /** A block state: live (reads and writes the world's cell) or a snapshot that {@link #update} writes back. */
    static final class State extends Obj {
        final SWorld world;
        final int x, y, z;
        final SWorld.Cell cell;
        final boolean live;

        State(SWorld world, int x, int y, int z, SWorld.Cell cell, boolean live) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.cell = cell;
            this.live = live;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public Material getType() {
            return cell.type;
        }

        public BlockData getBlockData() {
            return Data.of(cell);
        }

        /**
         * A state that was never placed, as made by createBlockState, gives a null world here,
         * unlike CraftBukkit, which throws IllegalStateException.
         */
        public Object getWorld() {
            return world == null ? null : world.self;
        }

        public Location getLocation() {
            return new Location(world == null ? null : (World) world.self, x, y, z);
        }

        public Object getBlock() {
            return world.getBlockAt(x, y, z);
        }

        public boolean update(boolean force, boolean physics) {
            if (live) return true;
            if (!force && world.cell(x, y, z).type != cell.type) return false;
            world.put(x, y, z, cell.copy());
            return true;
        }

        /** This state's own inventory: the cell's, made on first use. */
        public SInventory getSnapshotInventory() {
            return (SInventory) cell.tile.computeIfAbsent("inventory", _ -> new SInventory(type(cell.type), size(cell.type), self, getLocation()));
        }

        /** The block's live inventory; both halves for a double chest. */
        public Object getInventory() {
            State at = live ? this : of(world.getBlockAt(x, y, z).getState(false));
            if (at.cell.type != cell.type) return getSnapshotInventory();
            String half = at.cell.states.getOrDefault("type", "single");
            if (!half.equals("single") && at.getBlockData() instanceof Chest chest) {
                BlockFace cw = switch (chest.getFacing()) {
                    case NORTH -> BlockFace.EAST;
                    case EAST -> BlockFace.SOUTH;
                    case SOUTH -> BlockFace.WEST;
                    default -> BlockFace.NORTH;
                };
                BlockFace side = half.equals("left") ? cw : cw.getOppositeFace();
                State other = of(world.getBlockAt(x + side.getModX(), y, z + side.getModZ()).getState(false));
                if (other.cell.type == cell.type) {
                    var left = half.equals("left") ? at.getSnapshotInventory() : other.getSnapshotInventory();
                    var right = half.equals("left") ? other.getSnapshotInventory() : at.getSnapshotInventory();
                    var both = new SInventory.Double(left, right);
                    both.holder = new DoubleChest((DoubleChestInventory) both.self);
                    return both.self;
                }
            }
            return at.getSnapshotInventory().self;
        }

        public boolean hasRecord() {
            return !getSnapshotInventory().isEmpty();
        }

        public Object getSide(Side side) {
            @SuppressWarnings("unchecked")
            var lines = (List<Component>) cell.tile.computeIfAbsent(side.name(), _ -> new ArrayList<>(Collections.nCopies(4, Component.empty())));
            return new Obj() {
                public List<Component> lines() {
                    return lines;
                }

                public void line(int i, Component line) {
                    lines.set(i, line);
                }

                public void setGlowingText(boolean glowing) {
                    cell.tile.put(side + "glowing", glowing);
                }
            }.as(SignSide.class);
        }

        public int getSize() {
            return 4;
        }

        private ItemStack[] items() {
            return (ItemStack[]) cell.tile.computeIfAbsent("items", _ -> new ItemStack[4]);
        }

        public ItemStack getItem(int i) {
            return items()[i];
        }

        public void setItem(int i, ItemStack item) {
            items()[i] = item;
        }

        public ItemStack getItem() {
            return (ItemStack) cell.tile.getOrDefault("item", ItemStack.empty());
        }

        public void setItem(ItemStack item) {
            if (item == null) cell.tile.remove("item"); else cell.tile.put("item", item);
        }

        public UsageMode getUsageMode() {
            return UsageMode.valueOf(((String) cell.tile.getOrDefault("mode", "DATA")).toUpperCase(Locale.ROOT));
        }

        public String getMetadata() {
            return (String) cell.tile.getOrDefault("metadata", "");
        }

        static InventoryType type(Material m) {
            String n = m.name();
            if (n.equals("TRAPPED_CHEST")) return InventoryType.CHEST;
            if (n.endsWith("SHULKER_BOX")) return InventoryType.SHULKER_BOX;
            if (n.endsWith("FURNACE") || n.equals("SMOKER")) return InventoryType.FURNACE;
            try {
                return InventoryType.valueOf(n);
            } catch (IllegalArgumentException e) {
                return InventoryType.CHEST;
            }
        }

        static int size(Material m) {
            return switch (m.name()) {
                case "HOPPER", "BREWING_STAND" -> 5;
                case "DISPENSER", "DROPPER", "CRAFTER" -> 9;
                case "FURNACE", "BLAST_FURNACE", "SMOKER" -> 3;
                case "LECTERN", "DECORATED_POT", "JUKEBOX" -> 1;
                case "CHISELED_BOOKSHELF" -> 6;
                default -> 27;
            };
        }
    }

    /** Block data: a material with named states, written {@code minecraft:chest[facing=north,type=single]}. */
    static final class Data extends Obj {
        final Material type;
        final Map<String, String> states;

        Data(Material type, Map<String, String> states) {
            this.type = type;
            this.states = states;
        }

        static BlockData of(SWorld.Cell cell) {
            return make(cell.type, new TreeMap<>(cell.states));
        }

        static BlockData parse(String text) {
            int open = text.indexOf('[');
            Material m = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
            if (m == null) throw new IllegalArgumentException("Unknown block: " + text);
            Map<String, String> states = new TreeMap<>();
            if (open >= 0) {
                // State names and values are stored without any check, whereas Bukkit throws
                // IllegalArgumentException for a property the block lacks or a value it cannot
                // take.
                for (String pair : text.substring(open + 1, text.lastIndexOf(']')).split(",")) {
                    if (pair.contains("=")) states.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
                }
            }
            return make(m, states);
        }

        private static BlockData make(Material m, Map<String, String> states) {
            String n = m.name();
            List<Class<?>> types = new ArrayList<>(List.of(BlockData.class));
            if (n.equals("CHEST") || n.equals("TRAPPED_CHEST")) types.add(Chest.class);
            if (n.endsWith("_BED")) types.add(Bed.class);
            if (n.endsWith("DOOR") || n.endsWith("FENCE_GATE")) types.add(Openable.class);
            if (n.endsWith("_BUTTON") || n.endsWith("PRESSURE_PLATE") || n.equals("LEVER")) types.add(Powerable.class);
            if (n.endsWith("CAMPFIRE") || n.endsWith("FURNACE") || n.equals("SMOKER") || n.equals("REDSTONE_LAMP")) types.add(Lightable.class);
            if (n.equals("WATER") || n.equals("LAVA") || n.endsWith("CAULDRON") || n.equals("COMPOSTER")) types.add(Levelled.class);
            for (var t : List.of(NoteBlock.class, Repeater.class, Comparator.class, Cake.class, RespawnAnchor.class)) {
                if (t.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT).equals(n)) types.add(t);
            }
            // Only facing (set to north) and a chest's type (set to single) get defaults here;
            // every other property is missing unless the text gives it, whereas Bukkit's block
            // data always holds every property of the block. A hopper also gets north here, while
            // its vanilla default facing is down.
            if (types.stream().anyMatch(Directional.class::isAssignableFrom) || n.matches(".*(FURNACE|SMOKER|PISTON|OBSERVER|DISPENSER|DROPPER|BARREL|LECTERN|ANVIL|CAMPFIRE|HOPPER|_STAIRS)")) {
                states.putIfAbsent("facing", "north");
                if (!types.stream().anyMatch(Directional.class::isAssignableFrom)) types.add(Directional.class);
            }
            if (types.contains(Chest.class)) states.putIfAbsent("type", "single");
            return new Data(m, states).as(types.toArray(Class[]::new));
        }

        /**
         * The hideUnspecified argument is ignored. Every stored state is written, including the
         * filled-in facing=north and type=single, whereas Bukkit can leave out properties that
         * were not given.
         */
        public String getAsString(boolean hideUnspecified) {
            return type.getKey().asString() + (states.isEmpty() ? "" : states.entrySet().stream()
                    .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(",", "[", "]")));
        }

        public BlockState createBlockState() {
            return new State(null, 0, 0, 0, new SWorld.Cell(type, new TreeMap<>(states), new java.util.concurrent.ConcurrentHashMap<>()), false)
                    .as(tile(type));
        }

        public BlockFace getFacing() {
            return BlockFace.valueOf(states.getOrDefault("facing", "north").toUpperCase(Locale.ROOT));
        }

        public Chest.Type getType() {
            return Chest.Type.valueOf(states.getOrDefault("type", "single").toUpperCase(Locale.ROOT));
        }

        /**
         * The instrument is always PIANO here; the block's instrument state is never read, unlike
         * Bukkit's NoteBlock.
         */
        public Instrument getInstrument() {
            return Instrument.PIANO;
        }

        public Note getNote() {
            return new Note(Integer.parseInt(states.getOrDefault("note", "0")));
        }

        @Override
        public String toString() {
            return getAsString(false);
        }
    }
}
