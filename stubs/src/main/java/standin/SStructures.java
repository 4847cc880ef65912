// Part of the stand-in server: the structure manager; structures are vanilla structure NBT with this server's entity data.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Campfire;
import org.bukkit.block.Sign;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataMap;
import org.bukkit.structure.Palette;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;
import org.bukkit.util.EulerAngle;

final class SStructures extends Obj {
    private final StandIn server;
    private final Map<NamespacedKey, Structure> registered = new ConcurrentHashMap<>();

    SStructures(StandIn server) {
        this.server = server;
        as(StructureManager.class);
    }

    public Structure createStructure() {
        return new Shape(Nbt.map(null)).as(Structure.class);
    }

    public void saveStructure(OutputStream out, Structure structure) throws IOException {
        Nbt.write(out, Obj.<Shape>of(structure).nbt);
    }

    public Structure loadStructure(InputStream in) throws IOException {
        return new Shape(Nbt.read(in)).as(Structure.class);
    }

    public Structure getStructure(NamespacedKey key) {
        return registered.get(key);
    }

    /** From {@code world/generated/<namespace>/structures/<key>.nbt}, null when there is none. */
    public Structure loadStructure(NamespacedKey key, boolean register) {
        // Only the world's generated folder is searched, whereas Bukkit's manager can also find
        // the structure in data packs and the server's built-in resources.
        var file = server.root.resolve(server.overworld().name).resolve("generated/" + key.getNamespace() + "/structures/" + key.getKey() + ".nbt");
        if (!Files.exists(file)) return null;
        try (var in = Files.newInputStream(file)) {
            var structure = loadStructure(in);
            if (register) registered.put(key, structure);
            return structure;
        } catch (IOException e) {
            return null;
        }
    }

    public Map<NamespacedKey, Structure> getStructures() {
        return Map.copyOf(registered);
    }

    /** A structure as its NBT: size, palette, blocks (with tile data) and entities. */
    final class Shape extends Obj {
        final Map<String, Object> nbt;

        Shape(Map<String, Object> nbt) {
            this.nbt = nbt;
            nbt.putIfAbsent("DataVersion", 4556);
            nbt.putIfAbsent("size", List.of(0, 0, 0));
            nbt.putIfAbsent("palette", new ArrayList<>());
            nbt.putIfAbsent("blocks", new ArrayList<>());
            nbt.putIfAbsent("entities", new ArrayList<>());
        }

        private List<Object> size() {
            return Nbt.list(nbt.get("size"));
        }

        public BlockVector getSize() {
            return new BlockVector((Integer) size().get(0), (Integer) size().get(1), (Integer) size().get(2));
        }

        public void fill(Location corner, BlockVector size, boolean includeEntities) {
            SWorld world = Obj.of(corner.getWorld());
            int x0 = corner.getBlockX(), y0 = corner.getBlockY(), z0 = corner.getBlockZ();
            List<Object> palette = new ArrayList<>(), blocks = new ArrayList<>(), entities = new ArrayList<>();
            // A size that is zero or negative on any axis just yields an empty structure here,
            // whereas Bukkit rejects a size below 1x1x1 with an IllegalArgumentException.
            for (int x = 0; x < size.getBlockX(); x++) for (int y = 0; y < size.getBlockY(); y++) for (int z = 0; z < size.getBlockZ(); z++) {
                SWorld.Cell cell = world.cell(x0 + x, y0 + y, z0 + z);
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("Name", cell.type.getKey().asString());
                if (!cell.states.isEmpty()) state.put("Properties", new LinkedHashMap<>(cell.states));
                if (!palette.contains(state)) palette.add(state);
                Map<String, Object> block = new LinkedHashMap<>();
                block.put("pos", List.of(x, y, z));
                block.put("state", palette.indexOf(state));
                if (!cell.tile.isEmpty()) block.put("nbt", tile(cell));
                blocks.add(block);
            }
            if (includeEntities) {
                for (SEntity e : world.entities()) {
                    double dx = e.x - x0, dy = e.y - y0, dz = e.z - z0;
                    if (e instanceof SPlayer || dx < 0 || dy < 0 || dz < 0 || dx >= size.getBlockX() || dy >= size.getBlockY() || dz >= size.getBlockZ()) continue;
                    entities.add(Map.of("pos", List.of(dx, dy, dz), "blockPos", List.of((int) Math.floor(dx), (int) Math.floor(dy), (int) Math.floor(dz)),
                            "nbt", entity(e)));
                }
            }
            nbt.putAll(Map.of("size", List.of(size.getBlockX(), size.getBlockY(), size.getBlockZ()), "palette", palette, "blocks", blocks, "entities", entities));
        }

        /**
         * Mirror, palette index, integrity and random are all ignored, so every stored block is
         * placed unmirrored; Bukkit applies the mirror, uses the chosen palette and leaves out
         * blocks at random according to integrity.
         */
        public void place(Location at, boolean includeEntities, StructureRotation rotation, Mirror mirror, int palette, float integrity, Random random) {
            SWorld world = Obj.of(at.getWorld());
            int turns = rotation.ordinal();
            for (Object o : Nbt.list(nbt.get("blocks"))) {
                Map<String, Object> block = Nbt.map(o);
                List<Object> pos = Nbt.list(block.get("pos"));
                int[] p = turn((Integer) pos.get(0), (Integer) pos.get(2), turns);
                world.put(at.getBlockX() + p[0], at.getBlockY() + (Integer) pos.get(1), at.getBlockZ() + p[1], cell(block, turns));
            }
            if (!includeEntities) return;
            for (Object o : Nbt.list(nbt.get("entities"))) {
                Map<String, Object> entry = Nbt.map(o);
                List<Object> pos = Nbt.list(entry.get("pos"));
                double x = (Double) pos.get(0), z = (Double) pos.get(2);
                double[] p = switch (turns) {
                    case 1 -> new double[] {1 - z, x};
                    case 2 -> new double[] {1 - x, 1 - z};
                    case 3 -> new double[] {z, 1 - x};
                    default -> new double[] {x, z};
                };
                spawn(Nbt.map(entry.get("nbt")), new Location(at.getWorld(), at.getBlockX() + p[0], at.getBlockY() + (Double) pos.get(1),
                        at.getBlockZ() + p[1]), turns, true);
            }
        }

        public List<Palette> getPalettes() {
            List<BlockState> states = new ArrayList<>();
            for (Object o : Nbt.list(nbt.get("blocks"))) {
                Map<String, Object> block = Nbt.map(o);
                List<Object> pos = Nbt.list(block.get("pos"));
                SWorld.Cell cell = cell(block, 0);
                states.add(new SBlock.State(null, (Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2), cell, false).as(SBlock.tile(cell.type)));
            }
            Palette only = () -> states;
            return List.of(only);
        }

        public List<Entity> getEntities() {
            List<Entity> out = new ArrayList<>();
            for (Object o : Nbt.list(nbt.get("entities"))) {
                Map<String, Object> entry = Nbt.map(o);
                List<Object> pos = Nbt.list(entry.get("pos"));
                out.add(spawn(Nbt.map(entry.get("nbt")), new Location((org.bukkit.World) server.overworld().self,
                        (Double) pos.get(0), (Double) pos.get(1), (Double) pos.get(2)), 0, false));
            }
            return out;
        }

        private SWorld.Cell cell(Map<String, Object> block, int turns) {
            Map<String, Object> state = Nbt.map(Nbt.list(nbt.get("palette")).get((Integer) block.get("state")));
            Material type = Material.matchMaterial(String.valueOf(state.get("Name")));
            Map<String, String> states = new TreeMap<>();
            Nbt.map(state.get("Properties")).forEach((k, v) -> states.put(k, String.valueOf(v)));
            states.computeIfPresent("facing", (_, f) -> f.matches("north|east|south|west")
                    ? BlockFace.values()[(BlockFace.valueOf(f.toUpperCase(Locale.ROOT)).ordinal() + turns) % 4].name().toLowerCase(Locale.ROOT) : f);
            if (turns % 2 == 1) states.computeIfPresent("axis", (_, a) -> a.equals("x") ? "z" : a.equals("z") ? "x" : a);
            var cell = new SWorld.Cell(type == null ? Material.AIR : type, states, new ConcurrentHashMap<>());
            Map<String, Object> tile = Nbt.map(block.get("nbt"));
            if (!tile.isEmpty()) readTile(cell, tile);
            return cell;
        }
    }

    static int[] turn(int x, int z, int turns) {
        return switch (turns) {
            case 1 -> new int[] {-z, x};
            case 2 -> new int[] {-x, -z};
            case 3 -> new int[] {z, -x};
            default -> new int[] {x, z};
        };
    }

    // Tile data: containers' Items, sign texts, campfire items, a brushable item, a structure block's mode and metadata

    private static Map<String, Object> tile(SWorld.Cell cell) {
        Map<String, Object> out = new LinkedHashMap<>();
        cell.tile.forEach((k, v) -> {
            if (v instanceof SInventory inventory) out.put("Items", items(inventory.getContents()));
            else if (v instanceof ItemStack[] items) out.put("Items", items(items));
            else if (v instanceof ItemStack item) out.put("item", item(item));
            else if (v instanceof List<?> lines) out.put(k.toLowerCase(Locale.ROOT) + "_text", Map.of("messages",
                    lines.stream().map(l -> "\"" + StandIn.plain(l).replace("\\", "\\\\").replace("\"", "\\\"") + "\"").toList()));
            else if (v instanceof String || v instanceof Boolean) out.put(k, value(v));
        });
        return out;
    }

    private void readTile(SWorld.Cell cell, Map<String, Object> tile) {
        var state = Obj.<SBlock.State>of(new SBlock.State(null, 0, 0, 0, cell, true).as(SBlock.tile(cell.type)));
        tile.forEach((k, v) -> {
            if (k.equals("Items")) {
                for (Object o : Nbt.list(v)) {
                    Map<String, Object> item = new LinkedHashMap<>(Nbt.map(o));
                    int slot = ((Number) item.remove("Slot")).intValue();
                    if (state.self instanceof Campfire) state.setItem(slot, item(item)); else state.getSnapshotInventory().set(slot, item(item));
                }
            } else if (k.equals("item")) {
                cell.tile.put("item", item(Nbt.map(v)));
            } else if (k.endsWith("_text") && state.self instanceof Sign) {
                List<Component> lines = new ArrayList<>();
                for (Object m : Nbt.list(Nbt.map(v).get("messages"))) {
                    String s = String.valueOf(m);
                    lines.add(Component.text(s.startsWith("\"") ? s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\")
                            : s.replaceAll(".*\"text\"\\s*:\\s*\"([^\"]*)\".*", "$1")));
                }
                cell.tile.put(k.substring(0, k.length() - 5).toUpperCase(Locale.ROOT), lines);
            } else if (in(v) != null) {
                cell.tile.put(k, in(v));
            }
        });
    }

    private static List<Object> items(ItemStack[] items) {
        List<Object> out = new ArrayList<>();
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] == null || items[slot].isEmpty()) continue;
            Map<String, Object> item = new LinkedHashMap<>(item(items[slot]));
            item.put("Slot", (byte) slot);
            out.add(item);
        }
        return out;
    }

    private static Map<String, Object> item(ItemStack item) {
        try {
            Map<String, Object> tag = Nbt.read(item.serializeAsBytes());
            tag.remove("DataVersion");
            return tag;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ItemStack item(Map<String, Object> tag) {
        return ItemStack.deserializeBytes(Nbt.bytes(tag));
    }

    // Entities: the API interface, scoreboard tags, persistent data, equipment and every other property set

    private static Map<String, Object> entity(SEntity e) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", e.type.getKey().asString());
        out.put("class", e.self.getClass().getInterfaces()[0].getName());
        out.put("Tags", List.copyOf(e.tags));
        out.put("BukkitValues", e.data.toMap());
        Map<String, Object> props = new LinkedHashMap<>();
        e.props.forEach((k, v) -> {
            Object o = value(v);
            if (o != null) props.put(k, o);
        });
        out.put("props", props);
        if (e.equipment != null) out.put("equipment", items(e.equipment.items));
        return out;
    }

    private Entity spawn(Map<String, Object> nbt, Location at, int turns, boolean add) {
        Class<?> type;
        try {
            type = Class.forName(nbt.containsKey("class") ? (String) nbt.get("class") : "org.bukkit.entity."
                    + String.join("", java.util.Arrays.stream(String.valueOf(nbt.get("id")).replace("minecraft:", "").split("_"))
                    .map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).toList()));
        } catch (ClassNotFoundException e) {
            type = Entity.class;
        }
        @SuppressWarnings("unchecked")
        Class<Entity> kind = (Class<Entity>) type;
        java.util.function.Consumer<Entity> setup = made -> {
            SEntity e = Obj.of(made);
            Nbt.map(nbt.get("props")).forEach((k, v) -> {
                if (in(v) != null) e.props.put(k, in(v));
            });
            e.yaw += turns * 90;
            Nbt.list(nbt.get("Tags")).forEach(t -> e.tags.add((String) t));
            new PersistentDataMap(Nbt.map(nbt.get("BukkitValues"))).toMap().forEach((k, v) -> {
                var key = NamespacedKey.fromString(k);
                if (v instanceof String s) e.data.set(key, org.bukkit.persistence.PersistentDataType.STRING, s);
                else if (v instanceof Byte b) e.data.set(key, org.bukkit.persistence.PersistentDataType.BYTE, b);
            });
            for (Object o : Nbt.list(nbt.get("equipment"))) {
                Map<String, Object> item = new LinkedHashMap<>(Nbt.map(o));
                e.equipment.set(((Number) item.remove("Slot")).intValue(), item(item));
            }
        };
        if (add) return SEntity.spawn(server, at, kind, setup);
        Entity made = SEntity.make(server, at, kind);
        setup.accept(made);
        return made;
    }

    /** A property as NBT, or null for what is not kept (locations, entities, display transformations, ...). */
    private static Object value(Object v) {
        return switch (v) {
            case Boolean b -> Map.of("bool", (byte) (b ? 1 : 0));
            case Number n -> n;
            case String s -> s;
            case Enum<?> e -> Map.of("enum", e.getDeclaringClass().getName(), "name", e.name());
            case ComponentLike c -> Map.of("text", StandIn.plain(c));
            case ItemStack i -> Map.of("item", i.serializeAsBytes());
            case EulerAngle a -> Map.of("euler", List.of(a.getX(), a.getY(), a.getZ()));
            case Color c -> Map.of("color", c.asARGB());
            default -> null;
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object in(Object v) {
        if (!(v instanceof Map<?, ?>)) return v;
        Map<String, Object> m = Nbt.map(v);
        if (m.containsKey("bool")) return (Byte) m.get("bool") != 0;
        if (m.containsKey("text")) return Component.text((String) m.get("text"));
        if (m.containsKey("item")) return ItemStack.deserializeBytes((byte[]) m.get("item"));
        if (m.containsKey("color")) return Color.fromARGB((Integer) m.get("color"));
        if (m.containsKey("euler")) {
            List<Object> a = Nbt.list(m.get("euler"));
            return new EulerAngle((Double) a.get(0), (Double) a.get(1), (Double) a.get(2));
        }
        try {
            return Enum.valueOf((Class<Enum>) Class.forName((String) m.get("enum")), (String) m.get("name"));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
