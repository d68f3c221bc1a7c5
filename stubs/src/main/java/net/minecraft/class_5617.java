// Stand-in for Minecraft's EntityRendererFactory: builds an entity type's renderer from the client's context.
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
	class_897<T, ?> create(class_5618 context);

	/** Stand-in for EntityRendererFactory.Context: bakes model layers and hands out the item model manager. */
	class class_5618 {
		private static final String[] PARTS = {"head", "body", "arms", "right_arm", "left_arm", "right_leg", "left_leg"};
		private final class_10442 itemModelManager = new class_10442();

		/** Every layer bakes the same plain humanoid part tree. */
		public class_630 method_32167(class_5601 layer) {
			// The layer argument is ignored, unlike Minecraft.
			class_5609 data = new class_5609();
			for (String name : PARTS) {
				data.method_32111().method_32117(name, class_5606.method_32108(), class_5603.method_32090(0.0F, 0.0F, 0.0F));
			}
			return class_5607.method_32110(data, 64, 64).method_32109();
		}

		public class_10442 getItemModelManager() {
			return itemModelManager;
		}
	}
}
