/*
 * Holds a prune plan as an immutable record that is built, confirmed, run and then carries its
 * result, and stores it as JSON. keep decides for one chunk whether it must stay, reading region
 * and entities data through RegionFiles.data and checking it against NATURAL_BLOCK_ENTITIES,
 * madeBlock and madeEntity; it returns a reason string, or empty when the chunk may go. toJson and
 * fromJson mirror each other, with each chunk written as a five-element array in x, z, region,
 * entities, poi order. read and write move that JSON to and from disk. confirmedNow and withResult
 * return changed copies, since the record itself never changes.
 */
package com.syletia.seasons.core.picker;

import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.nbt.Nbt;
import com.syletia.seasons.lib.gson.JsonArray;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A plan to prune chunks nobody chose: the world folder, each chunk with the
 * hashes of its region, entities and poi data taken when the plan was made,
 * the counts of chunks kept by reason, whether the plan is confirmed, and the
 * result once it has run.
 */
public record PrunePlan(Instant created,
                        String by,
                        String folder,
                        List<Chunk> chunks,
                        Map<String, Integer> kept,
                        boolean confirmed,
                        Optional<Result> result) {

	/**
	 * Copies the chunk list and the kept map so a caller's later changes can't alter the plan; the
	 * LinkedHashMap keeps the reasons in their given order, which toJson writes out unchanged.
	 * List.copyOf throws on a null element.
	 */
	public PrunePlan {
		chunks = List.copyOf(chunks);
		kept = Collections.unmodifiableMap(new LinkedHashMap<>(kept));
	}

	/** A chunk to prune, with the hashes of its data in the three region folders. */
	public record Chunk(int x, int z, String region, String entities, String poi) {}

	/** What the prune actually did. */
	public record Result(Instant at, int pruned, List<String> skipped, String backup, int emptied, boolean reported) {

		/**
		 * Copies the skipped list so the result can't change after it is built; a null entry
		 * throws.
		 */
		public Result {
			skipped = List.copyOf(skipped);
		}
	}

	/**
	 * Everything else, including any result, carries over; only confirmed becomes true.
	 */
	public PrunePlan confirmedNow() {

		return new PrunePlan(created, by, folder, chunks, kept, true, result);
	}

	/**
	 * Replaces the result and keeps confirmed as it was, so a confirmed plan stays confirmed once
	 * it has run.
	 */
	public PrunePlan withResult(Result done) {

		return new PrunePlan(created, by, folder, chunks, kept, confirmed, Optional.of(done));
	}

	/** Block entities world generation can place on its own; any other counts as built. */
	static final Set<String> NATURAL_BLOCK_ENTITIES =
			Set.of("minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel",
					"minecraft:mob_spawner", "minecraft:spawner", "minecraft:trial_spawner", "minecraft:vault",
					"minecraft:beehive", "minecraft:bee_nest", "minecraft:brushable_block",
					"minecraft:suspicious_sand", "minecraft:suspicious_gravel", "minecraft:decorated_pot",
					"minecraft:dispenser", "minecraft:lectern", "minecraft:bell",
					"minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker", "minecraft:campfire",
					"minecraft:soul_campfire", "minecraft:brewing_stand", "minecraft:sculk_sensor",
					"minecraft:calibrated_sculk_sensor", "minecraft:sculk_shrieker", "minecraft:sculk_catalyst",
					"minecraft:chiseled_bookshelf", "minecraft:crafter", "minecraft:creaking_heart",
					"minecraft:bed", "minecraft:end_portal", "minecraft:enchanting_table");

	/** An entity only a player puts into the world. */
	static boolean madeEntity(String id) {

		// The suffix tests catch every boat, raft and minecart variant, for example
		// "minecraft:oak_boat" or "minecraft:hopper_minecart". The chest minecart is left out here
		// because keep judges it by whether it has a LootTable. The set is built anew on each
		// call.
		return id.endsWith("_boat") || id.endsWith("_raft") ||
				(id.endsWith("minecart") && !id.equals("minecraft:chest_minecart")) ||
				Set.of("minecraft:armor_stand", "minecraft:item_frame", "minecraft:glow_item_frame",
						"minecraft:painting", "minecraft:leash_knot", "minecraft:end_crystal",
						"minecraft:item", "minecraft:tnt", "minecraft:mannequin", "minecraft:text_display",
						"minecraft:item_display", "minecraft:block_display",
						"minecraft:interaction")
				.contains(id);
	}

	/** A block a natural chunk never holds on its own. */
	static boolean madeBlock(String id) {

		// Concrete and concrete powder are matched by suffix, so every colour counts; the other
		// blocks match only by their exact name.
		return id.endsWith("_concrete") || id.endsWith("_concrete_powder") ||
				Set.of("minecraft:observer", "minecraft:note_block", "minecraft:target", "minecraft:honey_block",
						"minecraft:netherite_block", "minecraft:respawn_anchor", "minecraft:scaffolding",
						"minecraft:redstone_lamp", "minecraft:daylight_detector", "minecraft:beacon",
						"minecraft:shulker_box", "minecraft:jukebox", "minecraft:loom",
						"minecraft:cartography_table", "minecraft:hopper")
				.contains(id);
	}

	/**
	 * Why a chunk keeps its land, or empty if it may be pruned. A chunk may be
	 * pruned only if its inhabited time is within the limit AND it shows nothing
	 * made: no named or non-natural block entity, no stocked container without a
	 * loot table, no player block in the palette, no made, named or owned entity.
	 * Anything unreadable is kept.
	 */
	public static Optional<String> keep(Optional<byte[]> region, Optional<byte[]> entities, long inhabitedLimit) {

		// With no region data there is nothing to examine, so the chunk is kept as "absent".
		if (region.isEmpty())
			return Optional.of("absent");

		final Map<String, Object> data;
		// Any IOException or runtime failure while reading is answered with "unreadable", which
		// keeps the chunk rather than risking a prune.
		try {
			final var read = RegionFiles.data(region.get());

			if (read.isEmpty())
				return Optional.of("unreadable");

			data = read.get();
		} catch (final IOException | RuntimeException e) {
			return Optional.of("unreadable");
		}

		// The older chunk format keeps the chunk one level down.
		final Map<String, Object> root = data.get("Level") instanceof Map<?, ?> old
				? (Map<String, Object>) old : data;
		// The limit is only checked when InhabitedTime is a Long. With a limit of 1200, a value of
		// 1201 gives "inhabited" and exactly 1200 passes; a missing value, or one of another type,
		// skips this check.
		final var inhabited = root.get("InhabitedTime");

		if (inhabited instanceof Long ticks && ticks > inhabitedLimit)
			return Optional.of("inhabited");

		// A block entity with no id reads as "", which is not in the natural set, so it counts as
		// built.
		if (root.getOrDefault("block_entities", root.get("TileEntities")) instanceof final Nbt.NbtList list)
			for (final var be : list.compounds()) {
				final var id = String.valueOf(be.getOrDefault("id", ""));

				if (be.containsKey("CustomName") || !NATURAL_BLOCK_ENTITIES.contains(id))
					return Optional.of("built");

				// A natural container holding items without a loot table was stocked by someone.
				if (be.get("Items") instanceof final Nbt.NbtList items && !items.values().isEmpty() &&
						!be.containsKey("LootTable"))
					return Optional.of("built");
			}

		// Only the palettes are read, so a block counts as soon as a section's palette lists it.
		if (root.getOrDefault("sections", root.get("Sections")) instanceof final Nbt.NbtList sections)
			for (final var section : sections.compounds())
				if ((section.get("block_states") instanceof final Map<?, ?> states
						? states.get("palette") : section.get("Palette")) instanceof final Nbt.NbtList palette)
					for (final var block : palette.values()) {
						// A palette entry may be a compound with a Name or a plain value. Any
						// "[...]" state suffix is cut before the test, so
						// "minecraft:hopper[facing=down]" is checked as "minecraft:hopper".
						final var name = block instanceof final Map<?, ?> compound
								? String.valueOf(compound.get("Name")) : String.valueOf(block);
						final var state = name.indexOf('[');

						if (madeBlock(state < 0 ? name : name.substring(0, state)))
							return Optional.of("built");
					}

		// Absent entities data skips the entity checks, but data that is present and reads as
		// empty keeps the chunk as "unreadable".
		if (entities.isPresent())
			try {
				final var read = RegionFiles.data(entities.get());

				if (read.isEmpty())
					return Optional.of("unreadable");

				if (read.get().get("Entities") instanceof final Nbt.NbtList list)
					for (final var entity : list.compounds()) {
						final var id = String.valueOf(entity.getOrDefault("id", ""));

						// A chest minecart counts as player-made only when it has no LootTable; a
						// named or owned entity of any kind keeps the chunk too.
						if (madeEntity(id) || entity.containsKey("CustomName") || entity.containsKey("Owner") ||
								(id.equals("minecraft:chest_minecart") && !entity.containsKey("LootTable")))
							return Optional.of("entity");
					}
			} catch (final IOException | RuntimeException e) {
				return Optional.of("unreadable");
			}

		// Every check passed, so the chunk may be pruned.
		return Optional.empty();
	}

	public JsonObject toJson() {

		final var o = new JsonObject();

		// fromJson never reads this field back.
		o.addProperty("version", 1);
		o.addProperty("created", created.toString());
		o.addProperty("by", by);
		o.addProperty("folder", folder);
		o.addProperty("confirmed", confirmed);

		final var list = new JsonArray();

		for (final var c : chunks) {
			final var a = new JsonArray();

			a.add(c.x());
			a.add(c.z());
			a.add(c.region());
			a.add(c.entities());
			a.add(c.poi());
			list.add(a);
		}

		o.add("chunks", list);

		final var k = new JsonObject();

		kept.forEach(k::addProperty);
		o.add("kept", k);

		// The result object is written only once the plan has run, so an unrun plan has no
		// "result" key.
		result.ifPresent(r -> {
			final var ro = new JsonObject();

			ro.addProperty("at", r.at().toString());
			ro.addProperty("pruned", r.pruned());

			final var skipped = new JsonArray();

			r.skipped().forEach(skipped::add);
			ro.add("skipped", skipped);
			ro.addProperty("backup", r.backup());
			ro.addProperty("emptied", r.emptied());
			ro.addProperty("reported", r.reported());
			o.add("result", ro);
		});

		return o;
	}

	/**
	 * created, by, folder, confirmed and chunks must be present, and a missing one makes the call
	 * throw; "kept" and "result" may be absent. Each instant is parsed from the ISO text that
	 * Instant.toString writes in toJson.
	 */
	public static PrunePlan fromJson(JsonObject o) {

		final var chunks = new ArrayList<Chunk>();

		for (final var e : o.getAsJsonArray("chunks")) {
			final var a = e.getAsJsonArray();

			// Array positions match toJson's order: x, z, then the region, entities and poi
			// hashes.
			chunks.add(new Chunk(a.get(0).getAsInt(),
					a.get(1).getAsInt(),
					a.get(2).getAsString(),
					a.get(3).getAsString(),
					a.get(4).getAsString()));
		}

		final var kept = new LinkedHashMap<String, Integer>();

		if (o.has("kept"))
			o.getAsJsonObject("kept").entrySet()
					.forEach(entry -> kept.put(entry.getKey(), entry.getValue().getAsInt()));

		Optional<Result> result = Optional.empty();

		if (o.has("result")) {
			final var r = o.getAsJsonObject("result");
			final var skipped = new ArrayList<String>();

			r.getAsJsonArray("skipped").forEach(element -> skipped.add(element.getAsString()));

			result = Optional.of(new Result(Instant.parse(r.get("at").getAsString()),
					r.get("pruned").getAsInt(),
					skipped,
					r.get("backup").getAsString(),
					r.has("emptied") ? r.get("emptied").getAsInt() : 0, // plans without the count read as 0
					r.has("reported") && r.get("reported").getAsBoolean()));
		}

		return new PrunePlan(Instant.parse(o.get("created").getAsString()),
				o.get("by").getAsString(),
				o.get("folder").getAsString(),
				chunks,
				kept,
				o.get("confirmed").getAsBoolean(),
				result);
	}

	/**
	 * A missing file gives empty; a file that exists but does not parse throws, so a damaged plan
	 * is never mistaken for having none.
	 */
	public static Optional<PrunePlan> read(Path file) throws IOException {

		if (!Files.exists(file))
			return Optional.empty();

		return Optional.of(fromJson(JsonParser.parseString(Files.readString(file)).getAsJsonObject()));
	}

	/**
	 * Parent directories are created first, and the bytes are written through AtomicFiles.write as
	 * UTF-8.
	 */
	public void write(Path file) throws IOException {

		Files.createDirectories(file.getParent());
		AtomicFiles.write(file, toJson().toString().getBytes(StandardCharsets.UTF_8));
	}
}
