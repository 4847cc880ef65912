// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
