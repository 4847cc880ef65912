// Stand-in for the BlueMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package de.bluecolored.bluemap.api;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class WebApp {
    private final Path webRoot;
    public final List<String> scripts = new ArrayList<>(), styles = new ArrayList<>();

    WebApp(Path webRoot) {
        this.webRoot = webRoot;
    }

    public Path getWebRoot() {
        return webRoot;
    }

    public void registerScript(String url) {
        scripts.add(url);
    }

    public void registerStyle(String url) {
        styles.add(url);
    }
}
