// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;

public interface ArmorStand extends LivingEntity {
    enum LockType { ADDING_OR_CHANGING, REMOVING_OR_CHANGING, ADDING }

    boolean hasArms();
    void setArms(boolean arms);
    boolean isSmall();
    void setSmall(boolean small);
    boolean hasBasePlate();
    void setBasePlate(boolean basePlate);
    boolean isVisible();
    void setVisible(boolean visible);
    boolean isMarker();
    void setMarker(boolean marker);
    void addEquipmentLock(EquipmentSlot slot, LockType lock);
    EulerAngle getHeadPose();
    void setHeadPose(EulerAngle pose);
    EulerAngle getBodyPose();
    void setBodyPose(EulerAngle pose);
    EulerAngle getLeftArmPose();
    void setLeftArmPose(EulerAngle pose);
    EulerAngle getRightArmPose();
    void setRightArmPose(EulerAngle pose);
    EulerAngle getLeftLegPose();
    void setLeftLegPose(EulerAngle pose);
    EulerAngle getRightLegPose();
    void setRightLegPose(EulerAngle pose);
}
