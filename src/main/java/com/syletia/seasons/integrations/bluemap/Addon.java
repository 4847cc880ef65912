/*
 * The picker's addon for BlueMap's web app: a script that shows a link to the dashboard's pick page
 * while the picker's marker set is on the map, and the style of that link.
 */
package com.syletia.seasons.integrations.bluemap;

import java.util.Optional;

final class Addon {

    private Addon() {}

    /** The script; with no dashboard origin it adds nothing to the page. */
    static String script(final Optional<String> origin) {
        if (origin.isEmpty()) {
            return "// Seasons: no dashboard address is set, so the picker has no link here.\n";
        }
        final String pick = (origin.get() + "/pick").replace("\\", "\\\\").replace("'", "\\'");
        return """
                (function () {
                  const link = document.createElement('a');
                  link.className = 'seasons-picker-link';
                  link.href = '%s';
                  link.target = '_blank';
                  link.textContent = 'Pick the next spawn';
                  setInterval(function () {
                    const sets = window.bluemap && bluemap.markerManager && bluemap.markerManager.markerSets;
                    const on = !!(sets && sets.has && sets.has('%s'));
                    if (on && !link.isConnected) document.body.appendChild(link);
                    if (!on && link.isConnected) link.remove();
                  }, 2000);
                })();
                """.formatted(pick, BlueMapPublisher.PICKER_SET);
    }

    static String style() {
        return """
                .seasons-picker-link { position: fixed; bottom: 1em; right: 1em; padding: .5em 1em;
                  background: #2f8f3a; color: #fff; border-radius: .3em; font-family: sans-serif; text-decoration: none; }
                """;
    }
}
