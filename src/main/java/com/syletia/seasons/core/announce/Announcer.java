package com.syletia.seasons.core.announce;

import com.syletia.seasons.core.config.ConfigSnapshot;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Permissions;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Players;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;

/**
 * Sends configured messages to players, to permission holders with a log line, and to the Discord
 * webhook. A missing Discord webhook is skipped quietly.
 */
public final class Announcer {

    private static final Logger LOG = SeasonsLog.get();

    private final Players players;
    private final Permissions permissions;
    private final Webhooks webhooks;
    private final Supplier<ConfigSnapshot> config;

    public Announcer(Players players, Permissions permissions, Webhooks webhooks,
            Supplier<ConfigSnapshot> config) {
        this.players = players;
        this.permissions = permissions;
        this.webhooks = webhooks;
        this.config = config;
    }

    /** Sends the configured message entry to every online player. */
    public void broadcast(String key, String... placeholders) {
        players.broadcast(messages().get(key, placeholders));
    }

    /** Broadcasts prepared lines, one message per entry. */
    public void broadcast(List<Message> lines) {
        lines.forEach(players::broadcast);
    }

    /** Posts the lines as plain text to the Discord webhook; does nothing when none is set. */
    public void discord(List<Message> lines) {
        ConfigSnapshot snap = config.get();
        snap.secrets().discordWebhook()
                .ifPresent(url -> webhooks.post(url,
                        String.join("\n", lines.stream().map(Messages::plain).toList())));
    }

    /** Posts one configured message entry to the Discord webhook, if one is set. */
    public void discord(String key, String... placeholders) {
        ConfigSnapshot snap = config.get();
        snap.secrets().discordWebhook()
                .ifPresent(url -> webhooks.post(url, snap.messages().text(key, placeholders)));
    }

    /**
     * Logs the message at WARN and sends it to every online player holding {@code permission}.
     */
    public void admins(String permission, String key, String... placeholders) {
        LOG.warn("{}", messages().text(key, placeholders));
        for (PlayerRef player : players.online()) {
            if (permissions.has(player.id(), permission)) {
                players.sendMessage(player.id(), messages().get(key, placeholders));
            }
        }
    }

    /**
     * Logs the message as debug output under {@code area} and sends it to every online player
     * holding {@code permission}.
     */
    public void adminsNote(DebugArea area, String permission, String key, String... placeholders) {
        SeasonsLog.debug(area, "{}", messages().text(key, placeholders));
        for (PlayerRef player : players.online()) {
            if (permissions.has(player.id(), permission)) {
                players.sendMessage(player.id(), messages().get(key, placeholders));
            }
        }
    }

    /**
     * {@link #admins} for prepared lines: each line logs once at WARN as plain text and goes to
     * every permission holder except {@code except}.
     */
    public void admins(String permission, Optional<PlayerId> except, List<Message> lines) {
        lines.forEach(line -> LOG.warn("{}", Messages.plain(line)));
        for (PlayerRef player : players.online()) {
            if (except.equals(Optional.of(player.id()))) {
                continue;
            }
            if (permissions.has(player.id(), permission)) {
                lines.forEach(line -> players.sendMessage(player.id(), line));
            }
        }
    }

    /** Read at call time, so a reloaded config is used. */
    private Messages messages() {
        return config.get().messages();
    }
}
