/*
 * Holds a fixed BuilderLogic.BuildOrder and corrupted flag for an item. When method_7884 runs and
 * method_8608 is true on the context's world, it passes the order, the flag, the context's
 * position and its stack to StructureSelectionScreen.open. It reaches that screen by reflection,
 * and only in a Fabric client environment. Tooltip lines are built by appendTooltip and then
 * forwarded to the consumer. They show the order's preview key, its width, height and depth, and
 * the cost from BuilderLogic.calculateBuildCost called with 0.
 */
package fr.pelrinia.invillagers.item;

import fr.pelrinia.invillagers.logic.BuilderLogic;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10712;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

public class BuildOrderContractItem extends class_1792 {
	private final BuilderLogic.BuildOrder order;
	private final boolean corrupted;

	public BuildOrderContractItem(class_1792.class_1793 settings, BuilderLogic.BuildOrder order, boolean corrupted) {
		super(settings);
		this.order = order;
		this.corrupted = corrupted;
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		if (context.method_8045().method_8608()) {
			openClientSelection(order, corrupted, context.method_8037(), context.method_8041());
		}
		// This same result is returned on every call, whether or not the selection step ran.
		return class_1269.field_5812;
	}

	public BuilderLogic.BuildOrder buildOrder() {
		return order;
	}

	public boolean corrupted() {
		return corrupted;
	}

	private static void openClientSelection(BuilderLogic.BuildOrder order, boolean corrupted, class_2338 pos, class_1799 stack) {
		// Returning here on a non-client environment means Class.forName is never attempted there.
		if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
			return;
		}
		// The client-only screen is resolved reflectively so this class never links against it directly.
		try {
			Class<?> screenClass = Class.forName("fr.pelrinia.invillagers.client.StructureSelectionScreen");
			Method open = screenClass.getMethod("open", BuilderLogic.BuildOrder.class, boolean.class, class_2338.class, class_1799.class);
			// The null receiver requires open to be static. A missing class, a signature mismatch,
			// or an exception thrown inside open (wrapped as InvocationTargetException) is
			// swallowed below, so the use does nothing visible.
			open.invoke(null, order, corrupted, pos, stack);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	@Override
	public void method_67187(class_1799 stack, class_1792.class_9635 context, class_10712 displayComponent, Consumer<class_2561> textConsumer, class_1836 type) {
		// appendTooltip writes into a List, so the lines are gathered here and then passed to
		// textConsumer in insertion order.
		List<class_2561> tooltip = new ArrayList<>();
		appendTooltip(stack, context, tooltip, type);
		tooltip.forEach(textConsumer);
	}

	public void appendTooltip(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
		tooltip.add(class_2561.method_43471(order.previewTranslationKey()));
		tooltip.add(class_2561.method_43471("tooltip.invillagers.structure_controls"));
		tooltip.add(class_2561.method_43469("tooltip.invillagers.structure_size", order.width(), order.height(), order.depth()));
		BuilderLogic.BuildCost baseCost = BuilderLogic.calculateBuildCost(order, 0);
		tooltip.add(class_2561.method_43469("tooltip.invillagers.structure_price_hint", baseCost.emeralds(), baseCost.emeraldBlocks()));
		tooltip.add(class_2561.method_43471("tooltip.invillagers.structure_paid_at_trade"));
		// Only these three orders get the extra large-price line.
		if (order == BuilderLogic.BuildOrder.RAMPARTS || order == BuilderLogic.BuildOrder.VILLAGE_OUTPOST || order == BuilderLogic.BuildOrder.PILLAGER_OUTPOST) {
			tooltip.add(class_2561.method_43471("tooltip.invillagers.structure_large_price_hint"));
		}
		tooltip.add(class_2561.method_43471("tooltip.invillagers.structure_scale_hint"));
	}
}
