// Stand-in for Minecraft's ArmedEntityRenderState: the items in the right and left hand for a frame.
package net.minecraft;

public class class_10426 {
	public final class_10444 rightHandItemState = new class_10444();
	public final class_10444 leftHandItemState = new class_10444();

	/** Fills the hand item states from the entity's hands, by its main arm. */
	public static void method_65577(class_1309 entity, class_10426 state, class_10442 itemModelManager) {
		boolean right = entity.method_6068() == class_1306.field_6183;
		itemModelManager.method_65597(state.rightHandItemState, right ? entity.method_6047() : entity.method_6079(), class_811.field_4320, entity);
		itemModelManager.method_65597(state.leftHandItemState, right ? entity.method_6079() : entity.method_6047(), class_811.field_4323, entity);
	}
}
