// Stand-in for the Pl3xMap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package net.pl3x.map.core.markers.layer;

public abstract class Layer {
    private final String key;
    boolean showControls, defaultHidden;
    int updateInterval;

    protected Layer(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Layer setShowControls(boolean show) {
        showControls = show;
        return this;
    }

    public Layer setDefaultHidden(boolean hidden) {
        defaultHidden = hidden;
        return this;
    }

    public Layer setUpdateInterval(int seconds) {
        updateInterval = seconds;
        return this;
    }
}
