/*
 * Extends class_10080 with a carrying pose that starts as EMPTY and one class_10444 per side.
 */
package fr.pelrinia.invillagers.client;

import net.minecraft.class_10080;
import net.minecraft.class_10444;

public final class CarryingVillagerState extends class_10080 {
    public CarryingVillagerPose carryingPose = CarryingVillagerPose.EMPTY;
    public final class_10444 carriedRight = new class_10444();
    public final class_10444 carriedLeft = new class_10444();
}
