package com.syletia.seasons.core.config;

import com.syletia.seasons.lib.snakeyaml.DumperOptions;
import com.syletia.seasons.lib.snakeyaml.LoaderOptions;
import com.syletia.seasons.lib.snakeyaml.Yaml;
import com.syletia.seasons.lib.snakeyaml.constructor.SafeConstructor;
import com.syletia.seasons.lib.snakeyaml.error.Mark;
import com.syletia.seasons.lib.snakeyaml.error.MarkedYAMLException;
import com.syletia.seasons.lib.snakeyaml.error.YAMLException;
import com.syletia.seasons.lib.snakeyaml.nodes.MappingNode;
import com.syletia.seasons.lib.snakeyaml.nodes.Node;
import com.syletia.seasons.lib.snakeyaml.nodes.NodeTuple;
import com.syletia.seasons.lib.snakeyaml.nodes.ScalarNode;
import com.syletia.seasons.lib.snakeyaml.nodes.SequenceNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Edits a YAML file one key at a time in the file as written. The file is composed into its node tree,
 * which carries the position of each entry, so a changed value is spliced into the original text with
 * everything around it untouched. Anchors and merge keys carry values beyond what the node tree shows, so
 * a file using them is refused rather than guessed at.
 */
public final class YamlEdits {
	private static final int INDENT = 2;

	private YamlEdits() {
	}

	/** There is no sound edit here, and the file must be left untouched. */
	public static class Refused extends Exception {
		private static final long serialVersionUID = 1L;

		public Refused(String message) {
			super(message);
		}
	}

	/** The file could not be read as YAML at all. */
	public static final class Unreadable extends Refused {
		private static final long serialVersionUID = 1L;
		private final int line;
		private final int column;

		public Unreadable(int line, int column, String message) {
			super(message);
			this.line = line;
			this.column = column;
		}

		/** The 1-based line of the problem, or 0 when it has no location. */
		public int line() {
			return line;
		}

		/** The 1-based column of the problem, or 0 when it has no location. */
		public int column() {
			return column;
		}
	}

	/**
	 * Reads a typed string as a YAML value and prints it back as a single flow-style line, the text that
	 * goes into the file.
	 */
	public static String value(String typed) throws Refused {
		Object read;
		try {
			read = new Yaml(new SafeConstructor(new LoaderOptions())).load(typed);
		} catch (YAMLException e) {
			throw new Refused("'" + typed + "' isn't a value YAML reads");
		}
		if (read == null)
			throw new Refused("it needs a value");
		if (read instanceof Map)
			throw new Refused("set one key at a time, not a section");
		var options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.FLOW);
		options.setWidth(Integer.MAX_VALUE);
		options.setSplitLines(false);
		return new Yaml(options).dump(read).strip();
	}

	/**
	 * The text with a leaf set to {@code value} (already YAML text). The path's last key is replaced in
	 * place; a missing key is added at the end of the deepest existing section, in that section's style, with
	 * any missing sections made. A file with no document yet starts with a version line. A file that is not
	 * a single mapping is refused.
	 */
	public static String set(String text, List<String> path, String value) throws Refused {
		var composed = new ArrayList<Node>();
		try {
			new Yaml().composeAll(new StringReader(text)).forEach(composed::add);
		} catch (MarkedYAMLException e) {
			var mark = e.getProblemMark() != null ? e.getProblemMark() : e.getContextMark();
			throw new Unreadable(mark == null ? 0 : mark.getLine() + 1, mark == null ? 0 : mark.getColumn() + 1,
					String.valueOf(e.getProblem()));
		} catch (YAMLException e) {
			throw new Unreadable(0, 0, firstLine(e.getMessage()));
		}
		if (composed.size() > 1)
			throw new Refused("the file holds more than one YAML document; change it by hand");
		// added lines follow the file's own line ending
		String newline = text.contains("\r\n") ? "\r\n" : "\n";
		if (composed.isEmpty()) {
			var document = text.isBlank() ? "schema-version: 1" + newline : text;
			if (!document.isEmpty() && !document.endsWith("\n"))
				document += newline;
			return document + block(path, 0, value, newline);
		}
		if (!(composed.getFirst() instanceof MappingNode root))
			throw new Refused("the file isn't a map of settings");
		var at = root;
		for (int i = 0; i < path.size(); i++) {
			plain(at);
			var found = find(at, path.get(i));
			if (found == null)
				return insert(text, at, path.subList(i, path.size()), value, newline);
			var node = found.getValueNode();
			plain(node);
			if (i == path.size() - 1) {
				if (node instanceof MappingNode)
					throw new Refused(String.join(".", path) + " is a section");
				return replace(text, found, value);
			}
			if (!(node instanceof MappingNode section))
				throw new Refused(String.join(".", path.subList(0, i + 1)) + " isn't a section");
			at = section;
		}
		throw new IllegalArgumentException("A path needs at least one key");
	}

	private static void plain(Node node) throws Refused {
		if (node.getAnchor() != null)
			throw new Refused("the file uses a YAML anchor or alias here; change it by hand");
		if (node instanceof MappingNode mapping)
			for (var entry : mapping.getValue())
				if (entry.getKeyNode() instanceof ScalarNode key && key.getValue().equals("<<"))
					throw new Refused("the file uses a YAML merge key here; change it by hand");
	}

	private static @Nullable NodeTuple find(MappingNode mapping, String key) {
		for (var entry : mapping.getValue())
			// the parsed key's own value, so a quoted "power" is the same key as power
			if (entry.getKeyNode() instanceof ScalarNode scalar && scalar.getValue().equals(key))
				return entry;
		return null;
	}

	/**
	 * The value replaces the value node's text in place, except when that node is a bare "key:" with
	 * nothing after it, or starts on a later line than its colon: then the value goes right after the colon.
	 */
	private static String replace(String text, NodeTuple pair, String value) {
		var node = pair.getValueNode();
		int keyEnd = index(text, pair.getKeyNode().getEndMark());
		int colon = text.indexOf(':', keyEnd);
		int start = index(text, node.getStartMark());
		int end = end(text, node);
		// an empty value has no text of its own to replace, so the rest of the file stays from the colon on
		boolean gap = node instanceof ScalarNode scalar && (scalar.getValue().isEmpty() && start >= end);
		if (gap || text.lastIndexOf('\n', start) > colon)
			return text.substring(0, colon + 1) + " " + value + text.substring(gap ? colon + 1 : end);
		return text.substring(0, start) + value + text.substring(end);
	}

	/** The remaining keys are added where this section keeps its keys, each missing level a section of its own. */
	private static String insert(String text, MappingNode section, List<String> rest, String value,
			String newline) {
		var entries = section.getValue();
		if (section.getFlowStyle() == DumperOptions.FlowStyle.FLOW) {
			var entry = flow(rest, value);
			if (entries.isEmpty()) {
				int close = index(text, section.getEndMark()) - 1;
				return text.substring(0, close) + entry + text.substring(close);
			}
			int endOfEntry = end(text, entries.getLast().getValueNode());
			return text.substring(0, endOfEntry) + ", " + entry + text.substring(endOfEntry);
		}
		int indent = entries.getFirst().getKeyNode().getStartMark().getColumn();
		int end = end(text, entries.getLast().getValueNode());
		int lineEnd = text.indexOf('\n', end);
		var entry = block(rest, indent, value, newline);
		if (lineEnd < 0)
			return text + newline + entry;
		return text.substring(0, lineEnd + 1) + entry + text.substring(lineEnd + 1);
	}

	private static String flow(List<String> path, String value) {
		return path.size() == 1 ? path.getFirst() + ": " + value
				: path.getFirst() + ": { " + flow(path.subList(1, path.size()), value) + " }";
	}

	private static String block(List<String> path, int indent, String value, String newline) {
		var line = " ".repeat(indent) + path.getFirst() + ":";
		return path.size() == 1 ? line + " " + value + newline
				: line + newline + block(path.subList(1, path.size()), indent + INDENT, value, newline);
	}

	/** One past the node's own text: a block collection spans its descendants' later lines, so its last item is followed down. */
	private static int end(String text, Node node) {
		if (node instanceof MappingNode mapping && mapping.getFlowStyle() != DumperOptions.FlowStyle.FLOW
				&& !mapping.getValue().isEmpty())
			return end(text, mapping.getValue().getLast().getValueNode());
		if (node instanceof SequenceNode sequence && sequence.getFlowStyle() != DumperOptions.FlowStyle.FLOW
				&& !sequence.getValue().isEmpty())
			return end(text, sequence.getValue().getLast());
		if (node instanceof ScalarNode scalar && (scalar.getScalarStyle() == DumperOptions.ScalarStyle.LITERAL
				|| scalar.getScalarStyle() == DumperOptions.ScalarStyle.FOLDED)) {
			// a block scalar's end mark lies past its closing line break, so its own text ends before that
			int start = index(text, node.getStartMark());
			int e = index(text, node.getEndMark());
			while (e > start && " \t\r\n".indexOf(text.charAt(e - 1)) >= 0)
				e--;
			return e;
		}
		return index(text, node.getEndMark());
	}

	/** The mark's code-point index mapped to the string index: they differ once a text carries an emoji. */
	private static int index(String text, Mark mark) {
		return text.offsetByCodePoints(0, Math.min(mark.getIndex(), text.codePointCount(0, text.length())));
	}

	/** The first line of a parser message. */
	private static String firstLine(@Nullable String message) {
		return message == null ? "?" : message.lines().findFirst().orElse("?");
	}
}
