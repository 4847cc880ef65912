// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

public final class MapWorld {
    private final Registry<LayerProvider> layers = new Registry<>();

    public Registry<LayerProvider> layerRegistry() {
        return layers;
    }
}
