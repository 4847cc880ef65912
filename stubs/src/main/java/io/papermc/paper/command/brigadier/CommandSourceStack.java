// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;

public interface CommandSourceStack {
    CommandSender getSender();
}
