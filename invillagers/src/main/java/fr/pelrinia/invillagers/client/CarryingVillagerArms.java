/*
 * Builds two extra arm parts and switches between them and the existing arms part according to a
 * CarryingVillagerPose. addTo inserts RIGHT and LEFT into a parts map with field_3665 cleared.
 * animate then sets angles on a root that holds those parts and toggles field_3665 so that the
 * arms part and the added arms are never on together. handTransform applies the root and arm
 * transforms before placing an item. Shapes and offsets depend on big, the result of method_41919
 * with right_hand on the arms part.
 */
package fr.pelrinia.invillagers.client;

import java.util.Map;

import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_630;
import net.minecraft.class_7833;

/** Adds dedicated arm parts to the villager model so held items follow separately animated hands. */
public final class CarryingVillagerArms {
    public static final String RIGHT = "invillagers_right_arm";
    public static final String LEFT = "invillagers_left_arm";

    private CarryingVillagerArms() {
    }

    public static void addTo(Map<String, class_630> parts) {
        // When big, each side gets one cube at 16,15 (left) or 36,15 (right) and an x offset of
        // plus or minus 3 at height 17.5. Otherwise both sides share two cubes and sit at plus or
        // minus 6 with height 2.
        boolean big = parts.get("arms").method_41919("right_hand");
        class_5609 mesh = new class_5609();
        for (boolean left : new boolean[] {false, true}) {
            class_5606 cubes = class_5606.method_32108();
            if (big) {
                cubes.method_32101(left ? 16 : 36, 15).method_32097(-1, -1, -1, 2, 4, 2);
            } else {
                cubes.method_32101(44, 22).method_32097(-2, -2, -2, 4, 8, 4)
                        .method_32101(44, 38).method_32097(-2, 6, -2, 4, 4, 4);
            }
            mesh.method_32111().method_32117(left ? LEFT : RIGHT, cubes,
                    class_5603.method_32090((left ? 1 : -1) * (big ? 3 : 6),
                            big ? 17.5F : 2, 0));
        }
        // The mesh is built at 64 by 64, and only the two named children are copied into the
        // caller's map.
        class_630 animated = class_5607.method_32110(mesh, 64, 64).method_32109();
        for (String name : new String[] {RIGHT, LEFT}) {
            class_630 part = animated.method_32086(name);
            part.field_3665 = false;
            parts.put(name, part);
        }
    }

    public static void animate(class_630 root, CarryingVillagerPose pose,
                               float animation, float movement, float yaw, float pitch) {
        class_630 right = root.method_32086(RIGHT);
        class_630 left = root.method_32086(LEFT);
        // The flags are set before the early return, so a pose that carries nothing still switches
        // back to the arms part.
        right.method_41923();
        left.method_41923();
        root.method_32086("arms").field_3665 = !pose.carrying();
        right.field_3665 = left.field_3665 = pose.carrying();
        if (!pose.carrying()) return;

        // swing follows the walk cycle. With movement 1 and animation 0 it is 0.45, so a free
        // right arm gets 0.45 and a holding one gets -0.65 + 0.1125 = -0.5375.
        float swing = (float) Math.cos(animation * 0.6662F) * movement * 0.45F;
        // Holding arms are raised forward; free arms swing with the walk.
        right.field_3654 = pose.rightHeld() ? -0.65F + swing * 0.25F : swing;
        left.field_3654 = pose.leftHeld() ? -0.65F - swing * 0.25F : -swing;
        right.field_3674 = 0.06F;
        left.field_3674 = -0.06F;

        // A swing value of 0.5 adds the full 1.2 to the main arm, tapering to 0 at 0 and 1.
        if (pose.swing() > 0) {
            class_630 active = pose.mainRight() ? right : left;
            active.field_3654 -= 1.2F
                    * (float) Math.sin(pose.swing() * Math.PI);
        }
        // A bow pose overrides the angles above: both arms follow pitch and spread around yaw, and
        // the sign of bowArm decides which arm gets the 0.1 offset and which the 0.5.
        if (pose.bowArm() != 0) {
            right.field_3654 = left.field_3654 = -(float) (Math.PI / 2) + pitch;
            right.field_3675 = yaw - (pose.bowArm() > 0 ? 0.1F : 0.5F);
            left.field_3675 = yaw + (pose.bowArm() > 0 ? 0.5F : 0.1F);
        }
    }

    public static void handTransform(class_630 root, boolean left, class_4587 pose) {
        root.method_22703(pose);
        root.method_32086(left ? LEFT : RIGHT).method_22703(pose);
        // Orient the item relative to the animated arm part.
        pose.method_22907(class_7833.field_40714.rotationDegrees(-90));
        pose.method_22907(class_7833.field_40716.rotationDegrees(180));
        boolean big = root.method_32086("arms").method_41919("right_hand");
        // Offsets are in sixteenths. When big, the item shifts 1 in y and -3 in z with no x shift;
        // otherwise it shifts plus or minus 1 in x, 2 in y and -10 in z.
        pose.method_46416((left ? -1.0F : 1.0F) * (big ? 0.0F : 1.0F) / 16.0F,
                (big ? 1.0F : 2.0F) / 16.0F, (big ? -3.0F : -10.0F) / 16.0F);
    }
}
