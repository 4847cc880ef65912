package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.PlayerId;

import org.bukkit.permissions.ServerOperator;

/**
 * Permissions through the server itself: has/isOperator read what the server reports for an
 * online player. An offline player has no nodes and is no operator.
 */
final class PaperPermissions implements Permissions {

    private final PaperPlayers players;

    PaperPermissions(PaperPlayers players) {
        this.players = players;
    }

    /** True when the player is online and has the node. */
    @Override
    public boolean has(PlayerId id, String node) {
        return players.player(id).map(player -> player.hasPermission(node)).orElse(false);
    }

    /** True when the player is online and an operator. */
    @Override
    public boolean isOperator(PlayerId id) {
        return players.player(id).map(ServerOperator::isOp).orElse(false);
    }
}
