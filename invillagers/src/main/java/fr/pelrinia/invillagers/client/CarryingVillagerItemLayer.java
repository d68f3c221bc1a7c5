/*
 * Feature layer that draws the two items stored in a CarryingVillagerState on the villager model,
 * skipping states of any other type. For each hand it pushes the matrix stack, applies
 * CarryingVillagerArms.handTransform for that side on the parent model, renders the item and pops,
 * so one hand's transform never reaches the other.
 */
package fr.pelrinia.invillagers.client;

import net.minecraft.class_10080;
import net.minecraft.class_10444;
import net.minecraft.class_11659;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_620;

public final class CarryingVillagerItemLayer
		extends class_3887<class_10080, class_620> {

	public CarryingVillagerItemLayer(class_3883<class_10080, class_620> parent) {
		super(parent);
	}

	@Override
	public void method_4199(class_4587 matrices,
			class_11659 collector, int light,
			class_10080 state, float limbSwing, float limbSwingAmount) {
		if (!(state instanceof CarryingVillagerState carrying)) return;
		drawHand(matrices, collector, light, carrying.carriedRight, false, state);
		drawHand(matrices, collector, light, carrying.carriedLeft, true, state);
	}

	private void drawHand(class_4587 matrices,
			class_11659 collector, int light, class_10444 item,
			boolean left, class_10080 state) {
		// Empty items return before the push, which keeps pushes and pops paired.
		if (item.method_65606()) return;
		matrices.method_22903();
		CarryingVillagerArms.handTransform(this.method_17165().method_63512(), left, matrices);
		item.method_65604(matrices, collector, light, class_4608.field_21444, state.field_61821);
		matrices.method_22909();
	}
}
