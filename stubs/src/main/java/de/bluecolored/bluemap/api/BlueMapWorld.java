// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

public record BlueMapWorld(List<BlueMapMap> maps) {
    public Collection<BlueMapMap> getMaps() {
        return maps;
    }
}
