/*
 * Wraps a platform Displays so that each call is forwarded unchanged and also recorded on a
 * TickMeter under the DISPLAY kind, labelled with the call's method name. Calls that return a
 * value go through the timed helper and TickMeter.measured. Void calls use TickMeter.measure
 * directly. Only preview skips the meter, so it never shows among the DISPLAY entries.
 */
package com.syletia.seasons.core.scenario;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Figure;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Displays that time each platform call on the tick meter; previews are passed through untimed.
 */
public final class MeteredDisplays implements Displays {
    /**
     * The real implementation that every call is delegated to. This class adds no display
     * behaviour of its own.
     */
    private final Displays platform;
    /**
     * Receives one DISPLAY measurement per delegated call, except preview.
     */
    private final TickMeter meter;

    public MeteredDisplays(Displays platform, TickMeter meter) {
        this.platform = platform;
        this.meter = meter;
    }

    /**
     * Turns a platform call into a Supplier for TickMeter.measured. Because the label is only the
     * method name, overloads of one method are recorded under the same label.
     */
    private <T> T timed(String call, Supplier<T> work) {
        return meter.measured(TickMeter.Kind.DISPLAY, call, work);
    }

    @Override
    public UUID spawnText(Position position, Message text, String tag) {
        // All three spawnText overloads record as "spawnText", and both spawnTextFor overloads as
        // "spawnTextFor", so the meter cannot tell overloads apart by label.
        return timed("spawnText", () -> platform.spawnText(position, text, tag));
    }

    @Override
    public Optional<UUID> spawnTextFor(PlayerId viewer, Position position, Message text, String tag) {
        return timed("spawnTextFor", () -> platform.spawnTextFor(viewer, position, text, tag));
    }

    @Override
    public Optional<UUID> spawnTextFor(
        PlayerId viewer, Position position, Message text, String tag, double scale, boolean fixed) {
        return timed("spawnTextFor", () -> platform.spawnTextFor(viewer, position, text, tag, scale, fixed));
    }

    @Override
    public UUID spawnText(Position position, Message text, String tag, double scale) {
        return timed("spawnText", () -> platform.spawnText(position, text, tag, scale));
    }

    @Override public UUID spawnText(
        Position position, Message text, String tag, double scale, boolean fixed) {
        return timed("spawnText", () -> platform.spawnText(position, text, tag, scale, fixed));
    }

    @Override
    public UUID spawnLinkText(Position position, Message text, String tag, LinkLook look) {
        return timed("spawnLinkText", () -> platform.spawnLinkText(position, text, tag, look));
    }

    @Override
    public UUID spawnHitbox(Position position, double width, double height, String tag) {
        return timed("spawnHitbox", () -> platform.spawnHitbox(position, width, height, tag));
    }

    @Override
    public boolean scaleText(UUID display, double scale) {
        return timed("scaleText", () -> platform.scaleText(display, scale));
    }

    @Override
    public UUID spawnFigure(Figure figure) {
        return timed("spawnFigure", () -> platform.spawnFigure(figure));
    }

    @Override
    public UUID spawnItem(Position position, NeutralItem item, String tag) {
        return timed("spawnItem", () -> platform.spawnItem(position, item, tag));
    }

    @Override
    public void remove(UUID display) {
        // remove returns nothing, so it uses the Runnable-taking measure rather than the
        // Supplier-based timed helper.
        meter.measure(TickMeter.Kind.DISPLAY, "remove", () -> platform.remove(display));
    }

    @Override
    public List<Shown> tagged(Position min, Position max) {
        return timed("tagged", () -> platform.tagged(min, max));
    }

    @Override
    public boolean wears(UUID figure, List<Optional<NeutralItem>> equipment) {
        return timed("wears", () -> platform.wears(figure, equipment));
    }

    @Override
    public boolean drawnAs(UUID figure, Figure.Kind kind, Optional<String> pose) {
        return timed("drawnAs", () -> platform.drawnAs(figure, kind, pose));
    }

    @Override
    public int removeTagged(Position min, Position max, String tagPrefix) {
        return timed("removeTagged", () -> platform.removeTagged(min, max, tagPrefix));
    }

    @Override
    public void preview(PlayerId viewer, Optional<Figure> figure) {
        // Forwarded without any meter call, so preview time is never attributed to DISPLAY.
        platform.preview(viewer, figure);
    }

    @Override
    public void outline(PlayerId viewer, List<Outline> boxes) {
        // Void like remove, so it is timed through measure with the same DISPLAY kind.
        meter.measure(TickMeter.Kind.DISPLAY, "outline", () -> platform.outline(viewer, boxes));
    }
}
