// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();
    void setHealth(double health);
    AttributeInstance getAttribute(Attribute attribute);
    EntityEquipment getEquipment();
    boolean canUseEquipmentSlot(EquipmentSlot slot);
    boolean isLeashed();
    boolean setLeashHolder(Entity holder);
    void setAI(boolean ai);
    void setCollidable(boolean collidable);
    boolean isGliding();
    void setGliding(boolean gliding);
    boolean isSwimming();
    boolean clearActivePotionEffects();
    Block getTargetBlockExact(int range);
    Entity getTargetEntity(int range);
}
