/*
 * Renders villagers with the vanilla model, but removes every class_4004 layer and adds a
 * CarryingVillagerItemLayer. The extraction step fills a CarryingVillagerState with a carrying
 * pose and with right and left item states, which the layer then draws.
 */
package fr.pelrinia.invillagers.client;

import net.minecraft.class_10080;
import net.minecraft.class_1306;
import net.minecraft.class_1646;
import net.minecraft.class_4004;
import net.minecraft.class_5617;
import net.minecraft.class_811;
import net.minecraft.class_963;

/** Vanilla villager model plus a held item on either hand. */
public class BuilderVillagerRenderer extends class_963 {

	public BuilderVillagerRenderer(class_5617.class_5618 context) {
		super(context);
		this.field_4738.removeIf(layer -> layer instanceof class_4004);
		this.method_4046(new CarryingVillagerItemLayer(this));
	}

	@Override
	public class_10080 method_62568() {
		// The state must be a CarryingVillagerState, because the cast in method_62567 and the
		// instanceof check in the item layer both depend on it.
		return new CarryingVillagerState();
	}

	@Override
	public void method_62567(class_1646 villager, class_10080 state, float partialTicks) {
		super.method_62567(villager, state, partialTicks);
		CarryingVillagerState carrying = (CarryingVillagerState) state;
		carrying.carryingPose = CarryingVillagerPose.extract(villager, partialTicks);

		// Map main/off hand stacks to right/left according to the villager's main arm.
		boolean right = villager.method_6068() == class_1306.field_6183;
		this.field_55298.method_65597(carrying.carriedRight,
				right ? villager.method_6047() : villager.method_6079(),
				class_811.field_4320, villager);
		this.field_55298.method_65597(carrying.carriedLeft,
				right ? villager.method_6079() : villager.method_6047(),
				class_811.field_4323, villager);
	}
}
