/*
 * Does what BuildOrderContractItem does, but is tied to a
 * VanillaStructureCatalog.StructureCategory instead of a single order. The two-argument
 * constructor fills in StructureCategory.ALL. On use, it calls
 * StructureSelectionScreen.openCatalog by reflection with the flag, the category, the position and
 * the stack. The same world check and Fabric client-environment check guard that call. Tooltip
 * lines come from appendTooltip and reach the consumer in order, with the category's enum name
 * last.
 */
package fr.pelrinia.invillagers.item;

import fr.pelrinia.invillagers.logic.VanillaStructureCatalog;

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

public class CatalogStructureContractItem extends class_1792 {
	private final boolean corrupted;
	private final VanillaStructureCatalog.StructureCategory category;

	public CatalogStructureContractItem(class_1792.class_1793 settings, boolean corrupted) {
		this(settings, corrupted, VanillaStructureCatalog.StructureCategory.ALL);
	}

	public CatalogStructureContractItem(class_1792.class_1793 settings, boolean corrupted, VanillaStructureCatalog.StructureCategory category) {
		super(settings);
		this.corrupted = corrupted;
		this.category = category;
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		if (context.method_8045().method_8608()) {
			openClientSelection(corrupted, category, context.method_8037(), context.method_8041());
		}
		// This same result is returned whether or not the catalog screen was reached.
		return class_1269.field_5812;
	}

	public boolean corrupted() {
		return corrupted;
	}

	public VanillaStructureCatalog.StructureCategory category() {
		return category;
	}

	private static void openClientSelection(boolean corrupted, VanillaStructureCatalog.StructureCategory category, class_2338 pos, class_1799 stack) {
		// Class.forName runs only in a client environment; elsewhere the method exits at once.
		if (FabricLoader.getInstance().getEnvironmentType() != EnvType.CLIENT) {
			return;
		}
		// The client-only screen is resolved reflectively so this class never links against it directly.
		try {
			Class<?> screenClass = Class.forName("fr.pelrinia.invillagers.client.StructureSelectionScreen");
			// The lookup must match openCatalog's parameters exactly, including a primitive
			// boolean. A mismatch throws NoSuchMethodException, which is caught below, so the use
			// quietly does nothing.
			Method open = screenClass.getMethod("openCatalog", boolean.class, VanillaStructureCatalog.StructureCategory.class, class_2338.class, class_1799.class);
			open.invoke(null, corrupted, category, pos, stack);
		} catch (ReflectiveOperationException ignored) {
		}
	}

	@Override
	public void method_67187(class_1799 stack, class_1792.class_9635 context, class_10712 displayComponent, Consumer<class_2561> textConsumer, class_1836 type) {
		List<class_2561> tooltip = new ArrayList<>();
		appendTooltip(stack, context, tooltip, type);
		tooltip.forEach(textConsumer);
	}

	public void appendTooltip(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
		tooltip.add(class_2561.method_43471("tooltip.invillagers.catalog_contract_hint"));
		tooltip.add(class_2561.method_43471("tooltip.invillagers.catalog_contract_hint2"));
		tooltip.add(class_2561.method_43471("tooltip.invillagers.structure_paid_at_trade"));
		tooltip.add(class_2561.method_43471("tooltip.invillagers.structure_scale_hint"));
		// name() gives the constant's declared name, such as ALL, and passes it as a raw format
		// argument rather than as a translation key.
		tooltip.add(class_2561.method_43469("tooltip.invillagers.catalog_category", category.name()));
	}
}
