/*
 * Registers with PlaceholderAPI under the identifier seasons. Each request's player is passed on
 * as an optional uuid, together with the text after the identifier, and the answer from
 * SeasonPlaceholders is returned unchanged.
 */
package com.syletia.seasons.integrations.placeholderapi;

import com.syletia.seasons.core.reach.SeasonPlaceholders;

import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/**
 * The PlaceholderAPI expansion. A thin translator: it turns PAPI's two arguments into an optional uuid and the
 * params, and answers through {@link SeasonPlaceholders}.
 */
public final class SeasonsExpansion extends PlaceholderExpansion {

    private final SeasonPlaceholders placeholders;
    private final String version;

    /**
     * @param placeholders the answering logic
     * @param version the version PAPI reports for the expansion
     */
    public SeasonsExpansion(SeasonPlaceholders placeholders, String version) {
        this.placeholders = placeholders;
        this.version = version;
    }

    @Override
    public String getIdentifier() {
        // Placeholders take the form %seasons_<params>%, and only <params> reaches onRequest.
        return "seasons";
    }

    @Override
    public String getAuthor() {
        return "Seasons";
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public boolean persist() {
        // Returning true stops PlaceholderAPI from unregistering the expansion when PlaceholderAPI
        // itself reloads.
        return true;
    }

    @Override
    public @Nullable String onRequest(@Nullable OfflinePlayer player, String params) {
        // A null player becomes an empty uuid. A null answer leaves the placeholder unreplaced.
        return placeholders.answer(Optional.ofNullable(player).map(OfflinePlayer::getUniqueId), params);
    }
}
