/*
 * Same carrying renderer as BuilderVillagerRenderer, except that every state resolves to the
 * villager texture in the invillagers namespace.
 */
package fr.pelrinia.invillagers.client;

import net.minecraft.class_10080;
import net.minecraft.class_2960;
import net.minecraft.class_5617;

/** Carrying villager renderer using the "invillagers" villager skin. */
public final class InVillagerRenderer extends BuilderVillagerRenderer {
	public InVillagerRenderer(class_5617.class_5618 context) {
		super(context);
	}

	@Override
	public class_2960 method_4151(class_10080 state) {
		return class_2960.method_60655("invillagers", "textures/entity/villager/villager.png");
	}
}
