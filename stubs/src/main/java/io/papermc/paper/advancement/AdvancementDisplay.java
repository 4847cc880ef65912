// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();

    boolean isHidden();
}
