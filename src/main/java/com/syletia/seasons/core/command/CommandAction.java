package com.syletia.seasons.core.command;

/** Executes a matched command line. */
@FunctionalInterface
public interface CommandAction {

    void run(CommandSource source, Arguments arguments);

}
