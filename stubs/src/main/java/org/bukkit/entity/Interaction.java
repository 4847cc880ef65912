// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

public interface Interaction extends Entity {
    void setInteractionWidth(float width);
    void setInteractionHeight(float height);
    void setResponsive(boolean responsive);
}
