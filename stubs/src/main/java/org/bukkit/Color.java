// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

public record Color(int asARGB) {
    public static final Color WHITE = fromRGB(255, 255, 255), SILVER = fromRGB(192, 192, 192), RED = fromRGB(255, 0, 0),
            YELLOW = fromRGB(255, 255, 0), LIME = fromRGB(0, 255, 0), GREEN = fromRGB(0, 128, 0), AQUA = fromRGB(0, 255, 255),
            TEAL = fromRGB(0, 128, 128), FUCHSIA = fromRGB(255, 0, 255), PURPLE = fromRGB(128, 0, 128), ORANGE = fromRGB(255, 165, 0);

    /**
     * No range check here, unlike Bukkit, which rejects channels outside 0 to 255; an out-of-range
     * value spills into the neighbouring bits.
     */
    public static Color fromRGB(int red, int green, int blue) { return new Color(0xFF000000 | red << 16 | green << 8 | blue); }
    public static Color fromARGB(int argb) { return new Color(argb); }
    public int asRGB() { return asARGB & 0xFFFFFF; }
}
