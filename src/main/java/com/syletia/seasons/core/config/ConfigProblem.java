package com.syletia.seasons.core.config;

import com.syletia.seasons.core.message.Messages;

import java.util.Optional;

/**
 * One fault the config loader found: which file, and where in it, by line or by path when known.
 */
public record ConfigProblem(String file, Optional<ConfigProblem.Position> line, Optional<String> path,
                            String message) {

    /**
     * A place in a file.
     */
    public record Position(int line, int column) {
    }

    public static ConfigProblem at(String file, int line, int column, String message) {
        return new ConfigProblem(file, Optional.of(new Position(line, column)), Optional.empty(),
                message);
    }

    public static ConfigProblem atPath(String file, String path, String message) {
        return new ConfigProblem(file, Optional.<Position>empty(), Optional.of(path), message);
    }

    public static ConfigProblem inFile(String file, String message) {
        return new ConfigProblem(file, Optional.<Position>empty(), Optional.empty(), message);
    }

    /**
     * Which localised phrasing reads this problem back.
     */
    public String messageKey() {
        if (this.line.isPresent()) {
            return "config.problem-line";
        }
        return this.path.isPresent() ? "config.problem-path" : "config.problem-file";
    }

    /**
     * The placeholders {@link #messageKey()}'s phrasing takes.
     */
    public String[] placeholders() {
        if (this.line.isPresent()) {
            return new String[]{"file", this.file,
                    "line", Integer.toString(this.line.get().line()),
                    "column", Integer.toString(this.line.get().column()),
                    "message", this.message};
        }
        if (this.path.isPresent()) {
            return new String[]{"file", this.file, "path", this.path.get(), "message", this.message};
        }
        return new String[]{"file", this.file, "message", this.message};
    }

    /**
     * Say this fault through the given messages.
     */
    public String describe(Messages messages) {
        return messages.text(this.messageKey(), this.placeholders());
    }
}
