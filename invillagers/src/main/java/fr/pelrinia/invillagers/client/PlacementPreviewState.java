/*
 * Holds in static fields the single structure preview the client adjusts before confirming it, so
 * only one preview can exist at a time. begin or beginCatalog resets every field and stores the
 * order and position. Input handlers then move, rotate, raise and scale it, and on confirm
 * placedPos and the other fields are read into a payload before clear resets everything.
 */
package fr.pelrinia.invillagers.client;

import fr.pelrinia.invillagers.logic.BuilderLogic;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

/** Client-side transform of the structure preview before confirmation. */
public final class PlacementPreviewState {
	public static class_2338 targetPos = class_2338.field_10980;
	public static boolean active;
	public static BuilderLogic.BuildOrder order;
	public static boolean corrupted;
	public static int rotationIndex;
	public static int yOffset;
	public static int scaleSteps;
	public static class_2960 selectedTemplateId;
	public static boolean catalogMode;

	private PlacementPreviewState() {}

	/** Starts a preview at the clicked position with the default transform. */
	public static void begin(BuilderLogic.BuildOrder buildOrder, boolean isCorrupted, class_2338 clickedPos) {
		active = true;
		order = buildOrder;
		corrupted = isCorrupted;
		targetPos = clickedPos.method_10062();
		rotationIndex = 0;
		yOffset = 0;
		scaleSteps = 0;
		selectedTemplateId = null;
		catalogMode = false;
	}

	public static void beginCatalog(boolean isCorrupted, class_2338 clickedPos, class_2960 templateId) {
		// Catalog previews use VILLAGE_OUTPOST as their order, and currentCost prices them by the
		// selected template instead.
		begin(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, isCorrupted, clickedPos);
		selectedTemplateId = templateId;
		catalogMode = true;
	}

	public static void updateTarget(class_2338 target) {
		if (active && target != null) targetPos = target.method_10062();
	}

	/** Target position raised by the height offset. */
	public static class_2338 placedPos() {
		return targetPos.method_10086(yOffset);
	}

	/**
	 * floorMod keeps the index within 0..3, so rotating left from 0 gives floorMod(-1, 4) = 3.
	 */
	public static void rotateLeft() { rotationIndex = Math.floorMod(rotationIndex - 1, 4); }
	public static void rotateRight() { rotationIndex = Math.floorMod(rotationIndex + 1, 4); }
	public static void adjustHeight(int amount) {
		// Clamped to -32..64, so at 63 an adjustment of +5 yields 64.
		yOffset = Math.max(-32, Math.min(64, yOffset + amount));
	}
	public static void adjustScale(int amount) {
		scaleSteps = Math.max(-2, Math.min(4, scaleSteps + amount));
	}

	/** Preview scale factor, 25% per step. */
	public static float scaleMultiplier() {
		// Steps are clamped to -2..4, so the factor runs from 0.5 to 2.0.
		return 1.0F + scaleSteps * 0.25F;
	}

	public static BuilderLogic.BuildCost currentCost() {
		if (selectedTemplateId != null) {
			return BuilderLogic.calculateTemplateBuildCost(selectedTemplateId, scaleSteps);
		}
		if (order == null) return new BuilderLogic.BuildCost(1, 0);
		return BuilderLogic.calculateBuildCost(order, scaleSteps);
	}

	public static void clear() {
		active = false;
		order = null;
		corrupted = false;
		targetPos = class_2338.field_10980;
		rotationIndex = 0;
		yOffset = 0;
		scaleSteps = 0;
		selectedTemplateId = null;
		catalogMode = false;
	}
}
