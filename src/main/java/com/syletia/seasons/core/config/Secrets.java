/*
 * Holds the two optional webhook URLs and an optional world seed as an immutable record. The
 * @Comment texts on the components are written above each key when the record is serialised as
 * configuration. toString is overridden so that logging the record reveals only which values are
 * set.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.lib.configurate.objectmapping.meta.Comment;

import java.net.URI;
import java.util.Optional;

/**
 * Values that must never be shown: the Discord webhook URLs and an optional world seed.
 */
public record Secrets(
        @Comment("Discord webhook for reminders and announcements.")
        Optional<URI> discordWebhook,
        @Comment("Discord webhook for admin alerts (tripwire hits, recovery runs, reconcile repairs).")
        Optional<URI> adminWebhook,
        @Comment(
                "The world's seed, only if it isn't the one the world's files carry, such as on a test "
                        + "copy (M13). Empty: Seasons reads it from the world. Either way it is a secret: never on the "
                        + "dashboard, in the log, the audit log or on Discord, and Seasons never writes it here.")
        Optional<Long> seed
) {
    /** Secrets without a seed. */
    public Secrets(Optional<URI> discordWebhook, Optional<URI> adminWebhook) {
        // An empty seed means the seed is read from the world, as the component's comment says.
        this(discordWebhook, adminWebhook, Optional.empty());
    }

    public static Secrets none() {
        // With all three empty, no webhook is configured and the seed comes from the world.
        return new Secrets(Optional.empty(), Optional.empty(), Optional.empty());
    }

    @Override
    public String toString() {
        // Never echo a value, only whether it is set.
        return "Secrets[discordWebhook=" + (discordWebhook.isPresent() ? "<set>" : "<none>")
                + ", adminWebhook=" + (adminWebhook.isPresent() ? "<set>" : "<none>")
                + ", seed=" + (seed.isPresent() ? "<set>" : "<none>") + "]";
    }
}
