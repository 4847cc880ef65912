// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public record FireworkEffect(Type getType, List<Color> getColors, List<Color> getFadeColors, boolean hasTrail) {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>(), fades = new ArrayList<>();
        private boolean trail;

        public Builder with(Type type) { this.type = type; return this; }
        public Builder withColor(Color... colors) { this.colors.addAll(List.of(colors)); return this; }
        public Builder withFade(Color color) { fades.add(color); return this; }
        public Builder withTrail() { trail = true; return this; }
        /**
         * This stub builds an effect with no colours, unlike Bukkit, whose builder throws when no
         * colour was added.
         */
        public FireworkEffect build() { return new FireworkEffect(type, List.copyOf(colors), List.copyOf(fades), trail); }
    }
}
