/*
 * Builds one ConfigSnapshot from the server-wide YAML files and the world's season, gallery,
 * marker, hall and links files, or refuses it with a list of problems. load(boolean) calls each
 * per-file loader in a fixed order. Each loader appends ConfigProblems, which carry a file plus a
 * line and column or a dotted path, to a shared list, and on failure it returns null, an empty map
 * or a NONE value. Warnings gather in a separate list. config.yml is merged over the jar's bundled
 * copy, checked for unknown keys, mapped to SeasonsConfig and then validated against fixed ranges
 * and the server's registry predicates. Markers, galleries and the hall put their failures in side
 * lists, which ride in the snapshot at startup but become problems on a reload.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.GalleryFiles;
import com.syletia.seasons.core.hall.GalleryRules;
import com.syletia.seasons.core.hall.HallFiles;
import com.syletia.seasons.core.hall.HallLayout;
import com.syletia.seasons.core.hall.LinksFiles;
import com.syletia.seasons.core.map.Waypoints;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.zone.UnlockCondition;
import com.syletia.seasons.core.zone.Zone;
import com.syletia.seasons.core.zone.ZoneFiles;
import com.syletia.seasons.lib.configurate.ConfigurateException;
import com.syletia.seasons.lib.configurate.ConfigurationNode;
import com.syletia.seasons.lib.configurate.ConfigurationOptions;
import com.syletia.seasons.lib.configurate.loader.ParsingException;
import com.syletia.seasons.lib.configurate.objectmapping.ObjectMapper;
import com.syletia.seasons.lib.configurate.serialize.SerializationException;
import com.syletia.seasons.lib.configurate.serialize.TypeSerializerCollection;
import com.syletia.seasons.lib.configurate.util.NamingSchemes;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Reads Seasons' YAML off disk. A config that fails is reported by file and line, and no
 * snapshot is made from it.
 *
 * <p>Defaults come from the jar, not a serialized config class: every default lives in the
 * bundled {@code config.yml} and is merged beneath the user's file. A list the user emptied,
 * though, stays empty.
 *
 * <p>A file with no schema marker is read as the current version; a file newer than
 * {@link #SCHEMA_VERSION} is refused.
 */
public final class ConfigLoader {

	/**
	 * These names are resolved against configDirectory or the world data directory. They also
	 * serve as the file label in every ConfigProblem and warning about that file.
	 */
	public static final String CONFIG = "config.yml";
	public static final String MESSAGES = "messages.yml";
	public static final String SECRETS = "secrets.yml";
	public static final String MARKERS = "markers.yml";
	public static final String HALL = "hall.yml";
	public static final String LINKS = "links.yml";

	/**
	 * writeDefaults copies this bundled template to secrets.yml when that file is missing.
	 */
	private static final String SECRETS_TEMPLATE = "secrets.template.yml";
	/**
	 * These names are looked up in the environment map. A non-blank value there wins over the
	 * matching key in secrets.yml.
	 */
	public static final String DISCORD_WEBHOOK_ENV = "SEASONS_DISCORD_WEBHOOK";
	public static final String ADMIN_WEBHOOK_ENV = "SEASONS_ADMIN_WEBHOOK";

	/**
	 * checkSchema reads an absent schema-version as this value, so unmarked files pass. Only a
	 * larger number is refused, so 0 or a negative number is accepted.
	 */
	public static final int SCHEMA_VERSION = 1;
	private static final String SCHEMA_KEY = "schema-version";

	/**
	 * Classpath prefix that bundled() puts in front of a resource name.
	 */
	private static final String BUNDLED = "/com/syletia/seasons/core/";

	/**
	 * Every season's file is {@code <number>.yml} in the world's {@code seasons/} folder.
	 */
	private static final Pattern SEASON_FILE = Pattern.compile("(\\d+)\\.yml");

	/** SnakeYAML's syntax error: {@code " in 'string', line 3, column 9:"} */
	private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+):");

	/**
	 * Award ids are dash-separated runs of lower-case letters and digits. For example,
	 * "most-deaths" and "a1" match, while "most--deaths", "-x", "Most" and "x-" do not.
	 */
	private static final Pattern AWARD_ID = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");

	/**
	 * The top-level key of the awards map. isAwards recognises it only at depth one, so a nested
	 * key with the same name is not treated as awards.
	 */
	private static final String AWARDS = "awards";

	/** Depth-one maps keyed by the user's own ids (awards, announcements), so their ids are never unknown keys. */
	static final List<String> FREE_FORM = List.of(AWARDS, "announcements");

	/**
	 * config.yml, messages.yml and secrets.yml are read from here. Everything else is read from
	 * under the world data directory.
	 */
	private final Path configDirectory;
	private final Path seasonsDirectory;
	private final Path galleriesDirectory;
	private final Path markersFile;
	private final Path hallFile;
	private final Path linksFile;
	/**
	 * Only the two webhook names are looked up in this map.
	 */
	private final Map<String, String> environment;
	/**
	 * The three predicates are called during validation on every load. They let the loader check
	 * names against the running server without depending on it.
	 */
	private final Predicate<String> dimensionExists;
	private final Predicate<String> isItem;
	private final Predicate<String> isGateBlock;

	/** A loader that can't see the server's dimensions won't check them. */
	public ConfigLoader(Path configDirectory, Path worldDataDirectory,
			Map<String, String> environment) {
		// Without a dimension lookup, every dimension id passes the check.
		this(configDirectory, worldDataDirectory, environment, dimension -> true);
	}

	/** A loader that doesn't know the server's registries won't check item ids or gate blocks. */
	public ConfigLoader(Path configDirectory, Path worldDataDirectory,
			Map<String, String> environment, Predicate<String> dimensionExists) {
		// Without registries, every item id and every gate block passes the check.
		this(configDirectory, worldDataDirectory, environment, dimensionExists,
				id -> true, id -> true);
	}

	/**
	 * @param configDirectory the server-wide config files
	 * @param worldDataDirectory where {@code seasons/}, {@code galleries/}, {@code markers.yml},
	 *   {@code hall.yml} and {@code links.yml} are read from
	 * @param environment webhook URLs from the process environment, which take precedence
	 *   over {@code secrets.yml}
	 * @param dimensionExists whether the running server knows a dimension id
	 * @param isItem whether the server's item registry knows an id; ids are written with or
	 *   without their namespace
	 * @param isGateBlock whether a block can be the cell gate
	 */
	public ConfigLoader(Path configDirectory, Path worldDataDirectory,
			Map<String, String> environment, Predicate<String> dimensionExists,
			Predicate<String> isItem, Predicate<String> isGateBlock) {
		this.isItem = isItem;
		this.isGateBlock = isGateBlock;
		this.configDirectory = configDirectory;
		this.seasonsDirectory = worldDataDirectory.resolve("seasons");
		this.galleriesDirectory = worldDataDirectory.resolve("galleries");
		this.markersFile = worldDataDirectory.resolve(MARKERS);
		this.hallFile = worldDataDirectory.resolve(HALL);
		this.linksFile = worldDataDirectory.resolve(LINKS);
		// This is an immutable copy, so later changes to the caller's map don't reach webhook
		// lookups. Map.copyOf throws on a null key or value.
		this.environment = Map.copyOf(environment);
		this.dimensionExists = dimensionExists;
	}

	/**
	 * The outcome of a load attempt.
	 *
	 * @param snapshot empty whenever any error was found
	 * @param problems errors, each pointing at the file and line that caused it
	 * @param warnings unknown keys and other notes, never enough to refuse a load
	 */
	public record Result(Optional<ConfigSnapshot> snapshot, List<ConfigProblem> problems, List<String> warnings) {
		/**
		 * The lists are copied, so the Result can't change through the lists the loader built it
		 * from. List.copyOf rejects null elements.
		 */
		public Result {
			problems = List.copyOf(problems);
			warnings = List.copyOf(warnings);
		}
	}

	/** The snapshot used before any files exist. */
	public static ConfigSnapshot defaults() {
		// The bundled node is passed as both the merged node and the defaults node, so every
		// setting shows its shipped value. No messages file, secrets, seasons or galleries are
		// read.
		try {
			ConfigurationNode bundled = bundledNode(CONFIG);
			SeasonsConfig config = map(bundled);
			return new ConfigSnapshot(config, Messages.defaults(), Secrets.none(), Map.of(), Map.of(), Map.of(),
					Waypoints.NONE, List.of(), settings(bundled, bundled));
		} catch (IOException e) {
			// The jar ships this file; a failure here is a broken build, not something a
			// server can recover from.
			throw new IllegalStateException("The bundled " + CONFIG + " doesn't load", e);
		} 
	}

	/** Where {@code seasons/<number>.yml} lives, in the world data directory. */
	public Path seasonFile(int season) {
		// Only the path is built; nothing is checked. For example, 3 gives seasons/3.yml.
		return seasonsDirectory.resolve(season + ".yml");
	}

	public Path markersFile() {
		return markersFile;
	}

	public Path hallFile() {
		return hallFile;
	}

	public Path linksFile() {
		return linksFile;
	}

	public Path configFile() {
		return configDirectory.resolve(CONFIG);
	}

	/** Write each default file that is missing; the commented bundled text is kept as-is. */
	public void writeDefaults() throws IOException {
		// The directory must exist before Files.copy can write into it.
		Files.createDirectories(configDirectory);
		// The key is the file written and the value is the bundled resource read, so secrets.yml
		// is filled from the template. The two entries don't depend on each other, so Map.of's
		// iteration order doesn't matter.
		Map<String, String> defaults = Map.of(CONFIG, CONFIG, SECRETS, SECRETS_TEMPLATE);
		for (Map.Entry<String, String> entry : defaults.entrySet()) {
			Path file = configDirectory.resolve(entry.getKey());
			// An existing file is never overwritten, so a user's edits survive. Files.copy without
			// options also throws if the target appears between the check and the copy.
			if (Files.notExists(file)) {
				try (InputStream in = bundled(entry.getValue())) {
					Files.copy(in, file);
				}
			} 
		}
		// Messages.load then runs on the same directory and its result is discarded. Any
		// IOException from it leaves writeDefaults.
		Messages.load(configDirectory);
	}

	/**
	 * A reload: problems in markers, galleries and the hall refuse the snapshot like any other.
	 */
	public Result load() {
		return load(false);
	}

	/**
	 * Server start: broken markers, galleries and hall files are left out and reported in the
	 * snapshot instead of refusing it.
	 */
	public Result loadAtStartup() {
		return load(true);
	}

	/**
	 * Every loader runs even after an earlier one fails, so one attempt reports the problems in
	 * every file at once.
	 */
	private Result load(boolean atStartup) {
		List<ConfigProblem> problems = new ArrayList<>();
		List<String> warnings = new ArrayList<>();
		Map<String, String> settings = new LinkedHashMap<>();
		// loadConfig fills settings only when config.yml maps successfully. Otherwise settings
		// stays empty and config is null.
		SeasonsConfig config = loadConfig(problems, warnings, settings);
		Messages messages = loadMessages(problems);
		Secrets secrets = loadSecrets(problems);
		Map<Integer, SeasonFile> seasons = loadSeasons(problems, warnings);
		// At startup these are left out rather than refusing the whole load; on a reload
		// they count as problems.
		List<ConfigProblem> markersLeftOut = new ArrayList<>();
		// Each side list is created fresh here, so problems from a previous load can't leak in.
		Waypoints waypoints = loadWaypoints(markersLeftOut);
		Map<String, List<ConfigProblem>> leftOut = new HashMap<>();
		// leftOut is keyed by gallery id. A directory listing failure is filed under the empty
		// key.
		Map<String, Gallery> galleries = loadGalleries(leftOut);
		List<ConfigProblem> hallLeftOut = new ArrayList<>();
		// The hall is checked only against galleries that survived their own and cross-gallery
		// checks.
		HallLayout hall = loadHall(galleries.values(), hallLeftOut);
		// On a reload, every left-out entry moves into problems, and any entry then refuses the
		// snapshot. The side lists are cleared so nothing is counted twice.
		if (!atStartup) {
			problems.addAll(markersLeftOut);
			markersLeftOut.clear();
			leftOut.values().forEach(problems::addAll);
			leftOut.clear();
			problems.addAll(hallLeftOut);
			hallLeftOut.clear();
		} 
		// Hall warnings are computed whether or not the load succeeds, so a failed Result still
		// carries them.
		warnings.addAll(spawnsInHall(seasons, galleries.values(), hall));

		// Each of the three loaders returns null only after adding a problem. The null checks
		// restate that guarantee, so the constructor below gets non-null values.
		if (problems.isEmpty() && config != null && messages != null && secrets != null) {
			// Message problems count only as warnings, and are added only when a snapshot is
			// built.
			warnings.addAll(messages.problems());
			// In SERVER locale mode, the messages are narrowed to the server's locale before they
			// are stored.
			if (config.messages().locale() == SeasonsConfig.LocaleMode.SERVER) {
				messages = messages.serverOnly();
			} 

			// At startup, the left-out markers, galleries and hall problems travel inside the
			// snapshot so they can still be shown.
			return new Result(Optional.of(new ConfigSnapshot(config, messages, secrets, seasons, galleries, leftOut,
					waypoints, markersLeftOut, settings, hall, hallLeftOut)), problems, warnings);
		} 

		// A refused load keeps every warning gathered so far.
		return new Result(Optional.empty(), problems, warnings);
	}

	private HallLayout loadHall(Collection<Gallery> galleries, List<ConfigProblem> problems) {
		// With neither file present, the hall is simply absent and no problem is recorded.
		if (Files.notExists(hallFile) && Files.notExists(linksFile)) {
			return HallLayout.NONE;
		} 

		// file names whichever file is being read, so an exception is reported against the right
		// one. It is set back to HALL for the rules check.
		String file = HALL;
		try {
			HallLayout hall = HallLayout.NONE;
			if (Files.exists(hallFile)) {
				ConfigurationNode node = yaml(hallFile).load();
				// A schema that is too new stops both files from being read, and the hall is left
				// as NONE.
				if (!checkSchema(HALL, node, problems)) {
					return HallLayout.NONE;
				} 

				// Without hall.yml, the hall stays NONE, and links.yml is then read in NONE's
				// dimension.
				hall = HallFiles.read(node);
			} 

			if (Files.exists(linksFile)) {
				file = LINKS;
				ConfigurationNode node = yaml(linksFile).load();
				if (!checkSchema(LINKS, node, problems)) {
					return HallLayout.NONE;
				} 

				// Links are read in the hall's dimension, so hall.yml must be read first.
				LinksFiles.Contents links = LinksFiles.read(node, hall.dimension());
				// Links, points and upgrade are layered onto the hall that was read. Each
				// with-call returns the hall used from then on.
				hall = hall.withLinks(links.links()).withPoints(links.points()).withUpgrade(links.upgrade());
			} 

			file = HALL;
			// Hall rules run against the surviving galleries. Every broken rule is reported under
			// hall.yml, even when it concerns links.
			List<GalleryRules.Problem> broken = GalleryRules.check(hall, galleries);
			if (broken.isEmpty()) {
				return hall;
			} 

			for (GalleryRules.Problem problem : broken) {
				problems.add(ConfigProblem.atPath(HALL, problem.path(), problem.message()));
			} 
		} catch (GalleryFiles.Invalid e) {
			problems.add(ConfigProblem.atPath(file, e.path(), Objects.requireNonNull(e.getMessage())));
		} catch (ParsingException e) {
			problems.add(syntax(file, e));
		} catch (IOException e) {
			// String.valueOf turns an exception with no message into the text "null" instead of
			// failing.
			problems.add(ConfigProblem.inFile(file, String.valueOf(e.getMessage())));
		} 

		// Any failure leaves the whole hall out; a partly read layout is never returned.
		return HallLayout.NONE;
	} 

	/**
	 * Warns for each season whose spawn or spawn candidate is inside the Hall of Fame hub or
	 * one of its galleries.
	 */
	private static List<String> spawnsInHall(Map<Integer, SeasonFile> seasons, Collection<Gallery> galleries,
			HallLayout hall) {
		List<String> warnings = new ArrayList<>();
		// A position counts as in the hall if the hub or any gallery contains it.
		Predicate<Position> inHall = at -> hall.inHub(at)
				|| galleries.stream().anyMatch(g -> g.contains(at));
		// Copying into a TreeMap orders the warnings by ascending season number, whatever order
		// the HashMap holds them in.
		for (SeasonFile season : new TreeMap<>(seasons).values()) {
			String name = "seasons/" + season.season() + ".yml";
			// A season without a pinned spawn yields no spawn warning. Its candidates are still
			// checked below.
			season.spawn().filter(inHall).ifPresent(at -> warnings.add(spawnInHall(name, season.season(), at)));
			season.spawnCandidates().forEach((candidate, at) -> {
				if (inHall.test(at)) {
					warnings.add(name + ": Season " + season.season() + "'s spawn candidate " + candidate
							+ " at " + xyz(at) + " is inside the Hall of Fame; every candidate must stay outside it");
				} 
			});
		} 

		return warnings;
	} 

	/** The warning for a season's spawn inside the Hall of Fame. */
	public static String spawnInHall(String file, int season, Position at) {
		// This is public, so the same wording can be produced outside the loader, for example when
		// /season launch refuses.
		return file + ": Season " + season + "'s spawn at " + xyz(at)
				+ " is inside the Hall of Fame; /season launch is refused until it moves";
	} 

	private static String xyz(Position at) {
		// Coordinates are shown as block coordinates, not the position's raw doubles.
		return at.blockX() + ", " + at.blockY() + ", " + at.blockZ();
	} 

	/** Where {@code galleries/<id>.yml} lives, in the world data directory. */
	public Path galleryFile(String id) {
		// For example, "north-wing" gives galleries/north-wing.yml. The id is not checked here.
		return galleriesDirectory.resolve(id + ".yml");
	} 

	private Map<String, Gallery> loadGalleries(Map<String, List<ConfigProblem>> leftOut) {
		Map<String, Gallery> galleries = new HashMap<>();
		// A missing directory means no galleries and no problem.
		if (!Files.isDirectory(galleriesDirectory)) {
			return galleries;
		} 

		List<Path> files;
		try (var listed = Files.list(galleriesDirectory)) {
			// Only .yml files are read. Sorting by path makes the reading order, and so the report
			// order, the same on every run.
			files = listed.filter(p -> p.getFileName().toString().endsWith(".yml"))
					.sorted()
					.toList();
		} catch (IOException e) {
			// The empty-string key keeps a listing failure apart from every real gallery id,
			// because those must match GalleryFiles.ID.
			leftOut.computeIfAbsent("", s -> new ArrayList<>())
					.add(ConfigProblem.inFile("galleries/", "can't be listed: " + e.getMessage()));
			return galleries;
		} 

		for (Path file : files) {
			String fileName = file.getFileName().toString();
			String name = "galleries/" + fileName;
			// Strips the extension, so north-wing.yml gives the id "north-wing".
			String id = fileName.substring(0, fileName.length() - ".yml".length());
			List<ConfigProblem> problems = new ArrayList<>();
			// A file with a badly formed name is never read, and only the naming problem is
			// reported.
			if (!GalleryFiles.ID.matcher(id).matches()) {
				problems.add(ConfigProblem.inFile(name,
						"gallery files are named by id: lower-case letters, digits, - and _"));
			} else {
				try {
					ConfigurationNode node = yaml(file).load();
					// A schema that is too new adds a problem and the gallery is not stored.
					if (checkSchema(name, node, problems)) {
						galleries.put(id, GalleryFiles.read(id, node));
					} 
				} catch (GalleryFiles.Invalid e) {
					problems.add(ConfigProblem.atPath(name, e.path(), Objects.requireNonNull(e.getMessage())));
				} catch (ParsingException e) {
					problems.add(syntax(name, e));
				} catch (IOException e) {
					problems.add(ConfigProblem.inFile(name, String.valueOf(e.getMessage())));
				} 
			} 

			if (!problems.isEmpty()) {
				// A gallery with any problem is absent from the map and recorded in leftOut under
				// its id.
				leftOut.computeIfAbsent(id, s -> new ArrayList<>()).addAll(problems);
			} 
		} 

		// Cross-gallery rules leave out the file that breaks them and keep every other one.
		while (true) {
			List<GalleryRules.Problem> broken = GalleryRules.check(galleries.values().stream()
					.sorted(Comparator.comparing(Gallery::id)).toList());
			if (broken.isEmpty()) {
				return galleries;
			} 

			String id = broken.getFirst().gallery();
			for (GalleryRules.Problem problem : broken) {
				// Only the problems of the gallery being removed are recorded. Problems of other
				// galleries are found again on the next pass if they still hold.
				if (problem.gallery().equals(id)) {
					leftOut.computeIfAbsent(id, s -> new ArrayList<>())
							.add(ConfigProblem.atPath("galleries/" + id + ".yml", problem.path(), problem.message()));
				} 
			} 

			galleries.remove(id);
		} 
	} 

	private Waypoints loadWaypoints(List<ConfigProblem> problems) {
		// With no markers file, there are no waypoints and no problem.
		if (Files.notExists(markersFile)) {
			return Waypoints.NONE;
		} 

		try {
			ConfigurationNode node = yaml(markersFile).load();
			if (checkSchema(MARKERS, node, problems)) {
				// The dimension predicate is passed on so marker dimensions are checked against
				// the server.
				return WaypointFiles.read(node, dimensionExists);
			} 
		} catch (WaypointFiles.Invalid e) {
			problems.add(ConfigProblem.atPath(MARKERS, e.path(), Objects.requireNonNull(e.getMessage())));
		} catch (ParsingException e) {
			problems.add(syntax(MARKERS, e));
		} catch (IOException e) {
			problems.add(ConfigProblem.inFile(MARKERS, String.valueOf(e.getMessage())));
		} 

		// Any failure leaves every marker out; a partial set is never returned.
		return Waypoints.NONE;
	} 

	private @Nullable SeasonsConfig loadConfig(List<ConfigProblem> problems, List<String> warnings,
			Map<String, String> settings) {
		Path file = configDirectory.resolve(CONFIG);
		try {
			// A missing config.yml reads as an empty node, so every value comes from the bundled
			// defaults.
			ConfigurationNode node = Files.exists(file) ? yaml(file).load() : yamlNode();
			if (!checkSchema(CONFIG, node, problems)) {
				return null;
			} 

			ConfigurationNode defaults = bundledNode(CONFIG);
			// Unknown keys are looked for in the user's node before the merge. They are only
			// warned about and never refuse the load.
			unknownKeys(node, defaults, warnings);
			// The merge can't tell an "empty set of" list from an absent key, so a list the
			// user emptied is re-emptied after the defaults are pulled in.
			List<Object[]> emptied = emptied(node);
			// mergeFrom fills in only values the user's node lacks, so anything the user set wins.
			node.mergeFrom(defaults);
			for (Object[] path : emptied) {
				// Only paths the bundle ships are re-emptied. For example, rareItems: [] stays
				// empty even though the bundled file lists items.
				if (!defaults.node(path).virtual()) {
					node.node(path).setList(String.class, List.of());
				} 
			} 

			// A value that can't be mapped throws SerializationException, which is reported below
			// at its dotted path.
			SeasonsConfig config = map(node);
			// validate and checkNames only add problems. The config is still returned, and load
			// refuses it because problems is not empty.
			validate(config, problems);
			checkNames(config, problems);
			// Settings are built from the merged node, so they show the values actually in effect.
			settings.putAll(settings(node, defaults)); 
			return config;
		} catch (ParsingException e) {
			problems.add(syntax(CONFIG, e));
		} catch (SerializationException e) {
			// rawMessage carries only the serializer's own words, while path(e) gives the
			// location, for example schedule.endCountdown.
			problems.add(ConfigProblem.atPath(CONFIG, path(e), e.rawMessage()));
		} catch (IOException e) {
			problems.add(ConfigProblem.inFile(CONFIG, String.valueOf(e.getMessage())));
		} 

		return null;
	} 

	/** The lists set to nothing, which their defaults would refill */
	private static List<Object[]> emptied(ConfigurationNode node) {
		// Only map children are searched recursively. Lists inside lists are not, so only empty
		// lists under maps are found.
		List<Object[]> found = new ArrayList<>();
		for (ConfigurationNode child : node.childrenMap().values()) {
			if (child.isList() && child.childrenList().isEmpty()) {
				// The node's full path is stored, so the same list can be found again after the
				// merge.
				found.add(child.path().array());
			} else if (child.isMap()) {
				found.addAll(emptied(child));
			} 
		} 

		return found;
	} 

	private @Nullable Messages loadMessages(List<ConfigProblem> problems) {
		try {
			// Reading and parsing happen inside Messages.load. Only its parse and I/O failures are
			// turned into problems here.
			return Messages.load(configDirectory);
		} catch (ParsingException e) {
			problems.add(syntax(MESSAGES, e));
		} catch (IOException e) {
			problems.add(ConfigProblem.inFile(MESSAGES, String.valueOf(e.getMessage())));
		} 
		return null;
	} 

	private @Nullable Secrets loadSecrets(List<ConfigProblem> problems) {
		Path file = configDirectory.resolve(SECRETS);
		ConfigurationNode node;
		try {
			// A missing secrets.yml reads as an empty node, so webhooks can come from the
			// environment alone.
			node = Files.exists(file) ? yaml(file).load() : yamlNode();
		} catch (ParsingException e) {
			problems.add(syntax(SECRETS, e));
			return null;
		} catch (IOException e) {
			// The message is fixed, unlike the other loaders, so the exception's text is never
			// shown.
			problems.add(ConfigProblem.inFile(SECRETS, "can't be read"));
			return null;
		} 
		if (!checkSchema(SECRETS, node, problems)) {
			return null;
		} 
		// Counting problems before the two calls shows whether either webhook failed. Both are
		// checked, so both errors can be reported at once.
		int before = problems.size();
		Optional<URI> discord = webhook("discordWebhook", environment.get(DISCORD_WEBHOOK_ENV), node, problems);
		Optional<URI> admin = webhook("adminWebhook", environment.get(ADMIN_WEBHOOK_ENV), node, problems);
		// The seed never adds a problem, because any non-blank text becomes a number.
		Optional<Long> seed = seed(node.node("seed"));
		return problems.size() == before ? new Secrets(discord, admin, seed) : null;
	}

	/** The {@code game:} block of a season file; an absent one is {@link SeasonFile.Game#NONE}. */
	static SeasonFile.Game game(ConfigurationNode node) {
		// A season file with no game block gets the NONE value instead of an empty Game.
		if (node.virtual()) {
			return SeasonFile.Game.NONE;
		} 

		List<String> versions = new ArrayList<>();
		// versions may be written as a list or as a single value.
		if (node.node("versions").isList()) {
			for (ConfigurationNode v : node.node("versions").childrenList()) {
				// Blank list entries are dropped after stripping, so an entry of spaces adds
				// nothing.
				String value = v.getString("").strip();
				if (!value.isEmpty()) {
					versions.add(value);
				} 
			} 
		} else {
			// A single scalar becomes a one-element list, and a blank one gives an empty list.
			String one = node.node("versions").getString("").strip();
			if (!one.isEmpty()) {
				versions.add(one);
			} 
		} 

		String generated = node.node("generatedOn").getString("").strip();
		// lastKnown defaults to false, and a blank generatedOn is treated as absent.
		return new SeasonFile.Game(versions, node.node("lastKnown").getBoolean(false),
				generated.isEmpty() ? Optional.empty() : Optional.of(generated));
	} 

	/** A world seed: a number, or text hashed to one. */
	static Optional<Long> seed(ConfigurationNode node) {
		// Blank or absent text means no seed.
		String value = node.getString("").strip();
		if (value.isEmpty()) {
			return Optional.empty();
		} 

		try {
			// Text that parses as a long is used as-is, so "12345" gives 12345 and "-7" gives -7.
			return Optional.of(Long.parseLong(value));
		} catch (NumberFormatException e) {
			// Any other text becomes its String.hashCode widened to a long, so the same text
			// always gives the same seed.
			return Optional.of((long)value.hashCode());
		} 
	} 

	/** A set environment variable beats {@code secrets.yml}; a bad URL refuses the snapshot. */
	private static Optional<URI> webhook(String key, @Nullable String fromEnvironment, ConfigurationNode node,
			List<ConfigProblem> problems) {
		// A set but blank environment variable doesn't count, and the file's key is used instead.
		String value = fromEnvironment != null && !fromEnvironment.isBlank()
				? fromEnvironment : node.node(key).getString("");
		if (value.isBlank()) {
			return Optional.empty();
		} 
		try {
			// Surrounding whitespace is trimmed before parsing.
			URI uri = new URI(value.trim());
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
				problems.add(ConfigProblem.atPath(SECRETS, key, "a webhook URL must start with https://"));
				return Optional.empty();
			} 

			return Optional.of(uri);
		} catch (URISyntaxException e) {
			problems.add(ConfigProblem.atPath(SECRETS, key, "is not a valid URL"));
			return Optional.empty();
		} 
	} 

	private Map<Integer, SeasonFile> loadSeasons(List<ConfigProblem> problems, List<String> warnings) {
		// Season problems go straight into problems, so a bad season file refuses the load even at
		// startup.
		Map<Integer, SeasonFile> seasons = new HashMap<>();
		if (!Files.isDirectory(seasonsDirectory)) {
			return seasons;
		} 

		List<Path> files;
		try (var listed = Files.list(seasonsDirectory)) {
			files = listed.filter(p -> p.getFileName().toString().endsWith(".yml"))
					.sorted()
					.toList();
		} catch (IOException e) {
			problems.add(ConfigProblem.inFile("seasons/", "can't be listed: " + e.getMessage()));
			return seasons;
		} 

		for (Path file : files) {
			String name = "seasons/" + file.getFileName();
			var matcher = SEASON_FILE.matcher(file.getFileName().toString());
			// The name must be digits then .yml, so season3.yml is refused. Leading zeros parse
			// away, so 03.yml reads as season 3.
			if (!matcher.matches()) {
				problems.add(ConfigProblem.inFile(name, "season files are named by number, such as 3.yml"));
				continue;
			} 

			int season = Integer.parseInt(matcher.group(1));
			try {
				ConfigurationNode node = yaml(file).load();
				// From here, each failed check records one problem and skips to the next file, so
				// one bad season still lets the rest be checked.
				if (!checkSchema(name, node, problems)) {
					continue;
				} 

				// An absent season key defaults to the file's own number, so leaving it out is
				// allowed.
				int declared = node.node("season").getInt(season);
				if (declared != season) {
					problems.add(ConfigProblem.atPath(name, "season",
							"says " + declared + " in the file for " + season));
					continue;
				} 

				Optional<ZonedDateTime> plannedEnd = Optional.empty();
				// Only a present, non-blank plannedEnd is parsed. A parse failure skips the whole
				// season.
				String end = node.node("schedule", "plannedEnd").getString();
				if (end != null && !end.isBlank()) {
					try {
						plannedEnd = Optional.of(ZonedTimes.parse(end));
					} catch (IllegalArgumentException e) {
						problems.add(ConfigProblem.atPath(name, "schedule.plannedEnd", Objects.requireNonNull(e.getMessage())));
						continue;
					} 
				} 

				Optional<Position> spawn;
				try {
					spawn = spawn(node.node("spawn"));
				} catch (IllegalArgumentException e) {
					problems.add(ConfigProblem.atPath(name, "spawn", Objects.requireNonNull(e.getMessage())));
					continue;
				} 

				Optional<Map<String, Position>> candidates = candidates(name, node.node("spawnCandidates"), problems);
				// An empty result means candidates() has already recorded at least one problem.
				if (candidates.isEmpty()) {
					continue;
				} 

				Map<String, Zone> zones;
				UnlockCondition homecoming;
				try {
					zones = ZoneFiles.zones(node.node("zones"));
					homecoming = ZoneFiles.homecoming(node.node("homecoming"));
				} catch (ZoneFiles.Invalid e) {
					problems.add(ConfigProblem.atPath(name, e.path(), Objects.requireNonNull(e.getMessage())));
					continue;
				} 

				// Only the first zone found in an unknown dimension is reported for the file.
				var elsewhere = zones.values().stream().filter(z -> !dimensionExists.test(z.dimension()))
						.findFirst();
				if (elsewhere.isPresent()) {
					Zone zone = elsewhere.get();
					problems.add(ConfigProblem.atPath(name, "zones." + zone.id() + ".dimension",
							"this server has no dimension " + zone.dimension()));
					continue;
				} 

				SeasonFile loaded = new SeasonFile(season,
						plannedEnd, spawn,
						zones, homecoming, candidates.get(), game(node.node("game")));
				// Spawns and candidates inside zones, and spawns far from the origin, are warnings
				// only. The season is still loaded.
				loaded.zoneHoldingSpawn()
						.ifPresent(zone -> warnings.add(spawnInZone(name, loaded, zone)));
				// A spawn far from the origin may leave strongholds out of reach.
				loaded.spawn().filter(SeasonFile::beyondStrongholds)
						.ifPresent(at -> warnings.add(spawnBeyondStrongholds(name, loaded.season(), at)));
				// Candidates inside a zone are warned about, like the spawn.
				loaded.spawnCandidates().forEach((candidate, at) -> loaded.zoneHolding(at)
						.ifPresent(zone -> warnings.add(
								candidateInZone(name, loaded, candidate, at, zone))));
				seasons.put(season, loaded);
			} catch (ParsingException e) {
				problems.add(syntax(name, e));
			} catch (IOException e) {
				problems.add(ConfigProblem.inFile(name, String.valueOf(e.getMessage())));
			} 
		} 

		return seasons;
	} 

	/** The warning for a season's spawn inside a zone. */
	public static String spawnInZone(String file, SeasonFile season, Zone zone) {
		// Callers must pass only a season with a spawn, or orElseThrow throws.
		Position at = season.spawn().orElseThrow();
		return file + ": Season " + season.season() + "'s spawn at "
				+ at.blockX() + ", " + at.blockY() + ", " + at.blockZ()
				+ " is inside zone " + zone.id()
				+ "; /season launch is refused until one of them moves";
	} 

	/** The warning for a spawn candidate inside a zone. */
	public static String candidateInZone(String file, SeasonFile season, String candidate,
			Position at, Zone zone) {
		return file + ": Season " + season.season() + "'s spawn candidate " + candidate + " at "
				+ at.blockX() + ", " + at.blockY() + ", " + at.blockZ()
				+ " is inside zone " + zone.id() + "; every candidate must stay outside every zone";
	} 

	public static String spawnBeyondStrongholds(String file, int season, Position at) {
		// The distance is computed by SeasonFile.distanceFromOrigin; the 24,000 in the text is
		// fixed wording.
		return file + ": Season " + season + "'s spawn at "
				+ at.blockX() + ", " + at.blockY() + ", " + at.blockZ()
				+ " is " + SeasonFile.distanceFromOrigin(at)
				+ " blocks from 0, 0, beyond 24,000; strongholds may be out of reach";
	} 

	/** All of these or none, so a typo'd candidate never slips by. */
	private Optional<Map<String, Position>> candidates(String file, ConfigurationNode node,
			List<ConfigProblem> problems) {
		Map<String, Position> candidates = new HashMap<>();
		// Every entry is checked, so all bad candidates are reported together. Any new problem
		// returns empty and the caller skips the season.
		int before = problems.size();
		for (var entry : node.childrenMap().entrySet()) {
			// Keys are turned into text, so a numeric key is checked against the name pattern like
			// any other.
			String name = String.valueOf(entry.getKey());
			String path = "spawnCandidates." + name;
			if (!SeasonFile.CANDIDATE_NAME.matcher(name).matches()) {
				problems.add(ConfigProblem.atPath(file, path,
						"candidate names start with a letter, then lower-case letters, digits and dashes"));
				continue;
			} 

			Optional<Position> at;
			try {
				at = spawn(entry.getValue());
			} catch (IllegalArgumentException e) {
				problems.add(ConfigProblem.atPath(file, path, String.valueOf(e.getMessage())));
				continue;
			} 

			// spawn() returns empty for a null value, which for a candidate means the position is
			// missing.
			if (at.isEmpty()) {
				problems.add(ConfigProblem.atPath(file, path, "pos needs three numbers, [x, y, z]"));
				continue;
			} 

			// A candidate's dimension must be known to the server, just like a zone's.
			if (!dimensionExists.test(at.get().dimension())) {
				problems.add(ConfigProblem.atPath(file, path + ".dimension",
						"this server has no dimension " + at.get().dimension()));
				continue;
			} 

			candidates.put(name, at.get());
		} 

		return problems.size() == before ? Optional.of(candidates) : Optional.empty();
	} 

	/** Empty when the file pins no spawn. A half-written block is an error, not a skipped one. */
	static Optional<Position> spawn(ConfigurationNode node) {
		// An absent or null spawn block means the file pins no spawn.
		if (node.virtual() || node.isNull()) {
			return Optional.empty();
		} 
		// The dimension defaults to minecraft:overworld. It must look like namespace:path, so
		// "minecraft:the_nether" passes and "Nether" throws.
		String dimension = node.node("dimension").getString("minecraft:overworld");
		if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("'" + dimension + "' is not a dimension id");
		} 
		// pos must be a list of exactly three entries; a missing pos gives an empty list and
		// throws.
		List<? extends ConfigurationNode> pos = node.node("pos").childrenList();
		if (pos.size() != 3) {
			throw new IllegalArgumentException("pos needs three numbers, [x, y, z]");
		} 
		double[] xyz = new double[3];
		for (int i = 0; i < 3; i++) {
			Object raw = pos.get(i).raw();
			// Each entry must already be a YAML number, so a quoted "64" is refused. For example,
			// [1, 64, 2] gives 1.0, 64.0, 2.0.
			if (!(raw instanceof Number number)) {
				throw new IllegalArgumentException("pos needs three numbers, [x, y, z]");
			} 
			xyz[i] = number.doubleValue();
		} 
		float yaw = (float)node.node("yaw").getDouble(0);
		// Yaw defaults to 0, and pitch is always 0.
		return Optional.of(new Position(dimension, xyz[0], xyz[1], xyz[2], yaw, 0));
	} 

	static void validate(SeasonsConfig config, List<ConfigProblem> problems) {
		// Each check is independent and adds its own problem, so every broken setting is reported
		// at once. A zero or negative countdown fails.
		if (!config.schedule().endCountdown().isPositive()) {
			problems.add(ConfigProblem.atPath(CONFIG, "schedule.endCountdown", "must be longer than 0"));
		} 
		for (Duration reminder : config.schedule().reminders()) {
			// Each non-positive reminder adds its own problem at the same path.
			if (!reminder.isPositive()) {
				problems.add(ConfigProblem.atPath(CONFIG, "schedule.reminders",
						"every reminder must be longer than 0"));
			} 
		} 
		if (!config.launch().requireManual()) {
			problems.add(ConfigProblem.atPath(CONFIG, "launch.requireManual",
					"only true is built: launch is by /season launch or the launch button"));
		} 
		int bedDistance = config.hof().entry().bedDistance();
		// The range is inclusive, so 0 and 16 pass and 17 fails.
		if (bedDistance < 0 || bedDistance > 16) {
			problems.add(ConfigProblem.atPath(CONFIG, "hof.entry.bedDistance",
					"must be between 0 and 16, not " + bedDistance));
		} 
		int pets = config.pets().maxPerPlayer();
		if (pets < 0 || pets > 10) {
			problems.add(ConfigProblem.atPath(CONFIG, "pets.maxPerPlayer",
					"must be between 0 and 10, not " + pets));
		} 
		String display = config.deaths().display();
		if (!SeasonsConfig.Deaths.SLOTS.contains(display)) {
			problems.add(ConfigProblem.atPath(CONFIG, "deaths.display",
					"must be list, sidebar, below_name or none, not " + display));
		} 
		// The id is checked, and then the first failing check in the chain: measure missing,
		// measure unparseable, or item missing for an award that is on.
		config.awards().forEach((id, award) -> {
			String path = AWARDS + "." + id;
			if (!AWARD_ID.matcher(id).matches()) {
				problems.add(ConfigProblem.atPath(CONFIG, path,
						"award ids are lower-case letters, digits and dashes, such as most-deaths"));
			} 

			if (award.measure() == null) {
				problems.add(ConfigProblem.atPath(CONFIG, path + ".measure", "is missing"));
			} else if (award.parsed().isEmpty()) {
				problems.add(ConfigProblem.atPath(CONFIG, path + ".measure",
						award.measure() + " isn't a measure: use " + AwardMeasure.choices()));
			} else if (award.on() && award.item() == null) {
				// An award that is on needs an item to hand out.
				problems.add(ConfigProblem.atPath(CONFIG, path + ".item", "is missing"));
			} 
		});
	} 

	/**
	 * Item and gate block ids are checked against the server's registries; an id without a
	 * namespace is read as {@code minecraft:}.
	 */
	private void checkNames(SeasonsConfig config, List<ConfigProblem> problems) {
		// Every bad entry is reported, each at the list's path instead of its index.
		for (String item : config.firsts().rareItems()) {
			if (!isItem.test(namespaced(item))) {
				problems.add(ConfigProblem.atPath(CONFIG, "firsts.rareItems",
						item + " isn't an item this server knows"));
			} 
		} 
		for (String item : config.cells().containers()) {
			if (!isItem.test(namespaced(item))) {
				problems.add(ConfigProblem.atPath(CONFIG, "cells.containers",
						item + " isn't an item this server knows"));
			} 
		} 
		config.awards().forEach((id, award) -> {
			String item = award.item();
			if (item != null && !isItem.test(namespaced(item))) {
				problems.add(ConfigProblem.atPath(CONFIG, AWARDS + "." + id + ".item",
						item + " isn't an item this server knows"));
			} 
		});
		// The wand item is always checked; there is no off switch.
		if (!isItem.test(namespaced(config.wand().item()))) {
			problems.add(ConfigProblem.atPath(CONFIG, "wand.item",
					config.wand().item() + " isn't an item this server knows"));
		} 
		String gate = config.cells().gateBlock();
		// Ids pass through namespaced first, so "stone" is tested as "minecraft:stone".
		if (!isGateBlock.test(namespaced(gate))) {
			problems.add(ConfigProblem.atPath(CONFIG, "cells.gateBlock",
					gate + " can't be a gate: it must be a solid block that doesn't fall and holds nothing"));
		} 
	} 

	private static String namespaced(String id) {
		// Only ids with no colon get the prefix: "stone" becomes "minecraft:stone", while
		// "mymod:ore" stays the same.
		return id.indexOf(':') < 0 ? "minecraft:" + id : id;
	} 

	private static boolean checkSchema(String file, ConfigurationNode node, List<ConfigProblem> problems) {
		// An absent key reads as SCHEMA_VERSION. For example, 2 is refused, while 1 or no key
		// passes.
		int version = node.node(SCHEMA_KEY).getInt(SCHEMA_VERSION);
		if (version > SCHEMA_VERSION) {
			problems.add(ConfigProblem.atPath(file, SCHEMA_KEY, "is " + version + ", newer than this Seasons reads ("
					+ SCHEMA_VERSION + "); update Seasons or restore a backup"));
			return false;
		} 
		return true;
	} 

	/**
	 * Every setting's value as {@code dotted path -> text}, defaults filled in, the schema
	 * marker left out.
	 */
	static Map<String, String> settings(ConfigurationNode merged, ConfigurationNode defaults) {
		// LinkedHashMap keeps the keys in the bundled file's order.
		Map<String, String> out = new LinkedHashMap<>();
		collect(merged, defaults, out);
		// The schema key is removed once after collecting, because collect records it like any
		// other leaf.
		out.remove(SCHEMA_KEY);
		return out;
	} 

	private static void collect(ConfigurationNode merged, ConfigurationNode defaults, Map<String, String> out) {
		// The walk follows the defaults, not the merged node, so unknown keys never appear. Each
		// key is the default's dotted path, such as schedule.endCountdown, and the value comes
		// from the merged node.
		for (var child : defaults.childrenMap().entrySet()) {
			ConfigurationNode value = merged.node(child.getKey());
			if (child.getValue().isMap()) {
				collect(value, child.getValue(), out);
			} else {
				out.put(dotted(child.getValue()), text(value));
			} 
		} 
		// Awards the bundled file doesn't ship are custom ones; their settings are recorded
		// by the keys of the first bundled award.
		if (isAwards(defaults)) {
			// The first bundled award is the template. A custom award's keys outside it are not
			// recorded, and keys it lacks are recorded as "null".
			ConfigurationNode shape = defaults.childrenMap().values().iterator().next();
			for (var child : merged.childrenMap().entrySet()) {
				if (defaults.node(child.getKey()).virtual()) {
					for (Object key : shape.childrenMap().keySet()) {
						out.put(dotted(child.getValue()) + "." + key, text(child.getValue().node(key)));
					} 
				} 
			} 
		} 
	} 

	private static boolean isAwards(ConfigurationNode node) {
		// Only the depth-one awards key with at least one entry qualifies. The non-empty test is
		// needed because callers take the first entry.
		return node.path().size() == 1 && AWARDS.equals(node.key()) && node.isMap()
				&& !node.childrenMap().isEmpty();
	} 

	private static String text(ConfigurationNode node) {
		// Lists are shown as "[a, b]", and nested lists are shown recursively in the same way.
		if (node.isList()) {
			List<String> items = new ArrayList<>();
			for (ConfigurationNode item : node.childrenList()) {
				items.add(text(item));
			} 
			return "[" + String.join(", ", items) + "]";
		} 
		// Scalars give their raw value's text, and an absent value gives "null".
		return String.valueOf(node.raw());
	} 

	private static void unknownKeys(ConfigurationNode node, ConfigurationNode defaults, List<String> warnings) {
		// Only maps can hold unknown keys, so scalars and lists stop the walk.
		if (!node.isMap()) {
			return;
		} 
		node.childrenMap().forEach((key, child) -> {
			ConfigurationNode known = defaults.node(key);
			if (known.virtual() && isAwards(defaults)) {
				// awards is a map keyed by whatever you name the award: any id is yours, so a
				// custom one is checked against the entries' own shape, not the bundle's ids.
				unknownKeys(child, defaults.childrenMap().values().iterator().next(), warnings);
			} else if (known.virtual() && !FREE_FORM.contains(dotted(defaults))) {
				// The warning names the full dotted path, for example "config.yml: unknown key
				// schedule.typo is ignored".
				warnings.add(CONFIG + ": unknown key " + dotted(child) + " is ignored");
			} else if (known.isMap()) {
				// A known map is walked against its bundled counterpart. Known scalars and lists
				// are not examined further.
				unknownKeys(child, known, warnings);
			} 
		});
	} 

	/** SnakeYAML keeps the file and the parser's own words: "expected &lt;block end&gt;, but got ]" */
	static ConfigProblem syntax(String file, ParsingException e) {
		// A positive line from the exception is used directly, with the column clamped to at least
		// 1.
		if (e.line() > 0) {
			return ConfigProblem.at(file, e.line(), Math.max(1, e.column()), e.rawMessage().strip());
		} 
		// Otherwise the position is found in a cause's text: the line before the last mark is
		// the problem, and the first line its context.
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			String text = cause.getMessage();
			if (text == null) {
				continue;
			} 
			List<String> lines = text.lines().toList();
			int mark = -1;
			Matcher position = null;
			for (int i = 0; i < lines.size(); i++) {
				var m = MARK.matcher(lines.get(i));
				if (m.find()) {
					mark = i;
					position = m;
				} 
			} 
			// A line must come before the mark to serve as the problem, so a mark on the first
			// line doesn't count.
			if (position != null && mark >= 1) {
				String problem = lines.get(mark - 1).strip();
				String context = lines.getFirst().strip();
				// The context is left out when it repeats the problem or is itself a mark line.
				String message = context.equals(problem) || MARK.matcher(context).find()
						? problem : context + ": " + problem;
				return ConfigProblem.at(file, Integer.parseInt(position.group(1)),
						Integer.parseInt(position.group(2)), message);
			} 
		} 

		// When no position is found anywhere, the whole file is reported.
		return ConfigProblem.inFile(file, "is not valid YAML");
	} 

	private static String path(ConfigurateException e) {
		StringBuilder out = new StringBuilder();
		// The path parts are joined with dots, so [schedule, endCountdown] gives
		// schedule.endCountdown.
		for (Object part : e.path()) {
			if (!out.isEmpty()) {
				out.append('.');
			} 
			out.append(part);
		} 
		return out.toString();
	} 

	private static String dotted(ConfigurationNode node) {
		StringBuilder out = new StringBuilder();
		// This builds the same dotted form from the node's own path.
		for (Object part : node.path()) {
			if (!out.isEmpty()) {
				out.append('.');
			} 
			out.append(part);
		} 
		return out.toString();
	} 

	/** Reads a config from YAML text. */
	static SeasonsConfig parse(String text) throws ConfigurateException {
		// Uses the same options as the files, but with no bundled merge, validation or schema
		// check.
		return map(YamlConfigurationLoader.builder()
				.source(() -> new BufferedReader(new StringReader(text)))
				.defaultOptions(options())
				.build()
				.load());
	} 

	static SeasonsConfig map(ConfigurationNode node) throws SerializationException {
		// An empty document maps to null, which is reported as the empty-config error.
		SeasonsConfig config = node.get(SeasonsConfig.class);
		if (config == null) {
			throw new SerializationException("config.yml is empty");
		} 
		return config;
	} 

	private static ConfigurationOptions options() {
		// The Duration and dashed-enum serializers are added to the defaults. PASSTHROUGH naming
		// matches field names to keys exactly, such as endCountdown.
		var serializers = TypeSerializerCollection.defaults().childBuilder()
				.register(Duration.class, DurationSerializer.INSTANCE)
				.register(DashedEnumSerializer::handles, DashedEnumSerializer.INSTANCE)
				.registerAnnotatedObjects(ObjectMapper.factoryBuilder()
						.defaultNamingScheme(NamingSchemes.PASSTHROUGH)
						.build())
				.build();
		return ConfigurationOptions.defaults().serializers(serializers);
	} 

	private static YamlConfigurationLoader yaml(Path file) {
		// load() on this loader throws ParsingException for a syntax error. The callers catch that
		// before the wider IOException.
		return YamlConfigurationLoader.builder()
				.path(file)
				.defaultOptions(options())
				.build();
	} 

	private static ConfigurationNode yamlNode() {
		// The empty node uses the same options, so a missing file maps exactly like an empty one.
		return YamlConfigurationLoader.builder()
				.defaultOptions(options())
				.build()
				.createNode();
	} 

	private static ConfigurationNode bundledNode(String name) throws ConfigurateException {
		return YamlConfigurationLoader.builder()
				.source(() -> new BufferedReader(
						new InputStreamReader(bundled(name), StandardCharsets.UTF_8)))
				.defaultOptions(options())
				.build()
				.load();
	} 

	private static InputStream bundled(String name) {
		// A missing resource throws NullPointerException with this message. The caller owns and
		// closes the stream.
		return Objects.requireNonNull(ConfigLoader.class.getResourceAsStream(BUNDLED + name),
				"bundled " + name + " is missing");
	} 

}
