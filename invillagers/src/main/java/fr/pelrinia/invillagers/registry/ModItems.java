/*
 * Registers the mod's items and one item group as static fields, all during class initialization
 * under the invillagers namespace. Each item is built with settings(path), which carries a
 * class_5321 key with the same path that register(path, item) then uses as its id. The spawn eggs
 * read ModEntities fields, so first use of this class also initializes ModEntities and its entity
 * types. The contracts come in three families: build orders tied to a BuilderLogic.BuildOrder,
 * catalog contracts optionally narrowed to a VanillaStructureCatalog.StructureCategory, and escort
 * contracts that each pick a SummonEscortContractItem.EscortTier.
 */
package fr.pelrinia.invillagers.registry;

import fr.pelrinia.invillagers.item.BuildOrderContractItem;
import fr.pelrinia.invillagers.item.CatalogStructureContractItem;
import fr.pelrinia.invillagers.item.ModSpawnEggItem;
import fr.pelrinia.invillagers.item.SummonEscortContractItem;
import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.logic.VanillaStructureCatalog;
import fr.pelrinia.invillagers.patch.PlayerOwnedGolemSpawnEggItem;

import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModItems {
	/**
	 * The path string is written twice per entry, once for register and once for settings. The two
	 * must match so the registry id and the key attached to the settings agree.
	 */
	public static final class_1792 IN_VILLAGER_SPAWN_EGG = register(
		"in_villager_spawn_egg",
		new ModSpawnEggItem(ModEntities.IN_VILLAGER, settings("in_villager_spawn_egg"))
	);

	public static final class_1792 VILLAGE_GUARD_SWORDSMAN_SPAWN_EGG = register(
		"village_guard_swordsman_spawn_egg",
		new ModSpawnEggItem(ModEntities.VILLAGE_GUARD_SWORDSMAN, settings("village_guard_swordsman_spawn_egg"))
	);

	public static final class_1792 VILLAGE_GUARD_ARCHER_SPAWN_EGG = register(
		"village_guard_archer_spawn_egg",
		new ModSpawnEggItem(ModEntities.VILLAGE_GUARD_ARCHER, settings("village_guard_archer_spawn_egg"))
	);

	public static final class_1792 PILLAGER_GUARD_SPAWN_EGG = register(
		"pillager_guard_spawn_egg",
		new ModSpawnEggItem(ModEntities.PILLAGER_GUARD, settings("pillager_guard_spawn_egg"))
	);

	public static final class_1792 VILLAGE_CHIEF_SPAWN_EGG = register(
		"village_chief_spawn_egg",
		new ModSpawnEggItem(ModEntities.VILLAGE_CHIEF, settings("village_chief_spawn_egg"))
	);

	/**
	 * The two golem eggs are the only ones built as PlayerOwnedGolemSpawnEggItem; the other five
	 * use ModSpawnEggItem.
	 */
	public static final class_1792 DIAMOND_GOLEM_SPAWN_EGG = register(
		"diamond_golem_spawn_egg",
		new PlayerOwnedGolemSpawnEggItem(ModEntities.DIAMOND_GOLEM, settings("diamond_golem_spawn_egg"))
	);

	public static final class_1792 COMPANION_IRON_GOLEM_SPAWN_EGG = register(
		"companion_iron_golem_spawn_egg",
		new PlayerOwnedGolemSpawnEggItem(ModEntities.COMPANION_IRON_GOLEM, settings("companion_iron_golem_spawn_egg"))
	);

	/**
	 * A plain class_1792 with no custom class. method_7889 receives 1 here, while the build-order
	 * contracts get 16, the catalog contracts 8 and the two grand catalog contracts 4.
	 */
	public static final class_1792 VILLAGE_CHIEF_BANNER = register(
		"village_chief_banner",
		new class_1792(settings("village_chief_banner").method_7889(1))
	);

	public static final class_1792 VILLAGE_OUTPOST_CONTRACT = register(
		"village_outpost_contract",
		new BuildOrderContractItem(settings("village_outpost_contract").method_7889(16), BuilderLogic.BuildOrder.VILLAGE_OUTPOST, false)
	);

	/**
	 * Among the four build-order contracts, the boolean is true only for this pillager outpost;
	 * the other three pass false.
	 */
	public static final class_1792 PILLAGER_OUTPOST_CONTRACT = register(
		"pillager_outpost_contract",
		new BuildOrderContractItem(settings("pillager_outpost_contract").method_7889(16), BuilderLogic.BuildOrder.PILLAGER_OUTPOST, true)
	);

	public static final class_1792 FARMLAND_CONTRACT = register(
		"farmland_contract",
		new BuildOrderContractItem(settings("farmland_contract").method_7889(16), BuilderLogic.BuildOrder.FARMLAND, false)
	);

	public static final class_1792 RAMPART_CONTRACT = register(
		"rampart_contract",
		new BuildOrderContractItem(settings("rampart_contract").method_7889(16), BuilderLogic.BuildOrder.RAMPARTS, false)
	);

	/**
	 * The two universal contracts use the constructor with no StructureCategory. The boolean true
	 * marks the corrupted variant, and each category below appears once with false and once with
	 * true.
	 */
	public static final class_1792 UNIVERSAL_STRUCTURE_CONTRACT = register(
		"universal_structure_contract",
		new CatalogStructureContractItem(settings("universal_structure_contract").method_7889(8), false)
	);

	public static final class_1792 UNIVERSAL_CORRUPTED_STRUCTURE_CONTRACT = register(
		"universal_corrupted_structure_contract",
		new CatalogStructureContractItem(settings("universal_corrupted_structure_contract").method_7889(8), true)
	);

	public static final class_1792 HOUSING_STRUCTURE_CONTRACT = register(
		"housing_structure_contract",
		new CatalogStructureContractItem(settings("housing_structure_contract").method_7889(8), false, VanillaStructureCatalog.StructureCategory.HOUSING)
	);

	public static final class_1792 UTILITY_STRUCTURE_CONTRACT = register(
		"utility_structure_contract",
		new CatalogStructureContractItem(settings("utility_structure_contract").method_7889(8), false, VanillaStructureCatalog.StructureCategory.UTILITY)
	);

	public static final class_1792 FORTIFICATION_STRUCTURE_CONTRACT = register(
		"fortification_structure_contract",
		new CatalogStructureContractItem(settings("fortification_structure_contract").method_7889(8), false, VanillaStructureCatalog.StructureCategory.FORTIFICATION)
	);

	public static final class_1792 GRAND_STRUCTURE_CONTRACT = register(
		"grand_structure_contract",
		new CatalogStructureContractItem(settings("grand_structure_contract").method_7889(4), false, VanillaStructureCatalog.StructureCategory.GRAND)
	);

	public static final class_1792 CORRUPTED_HOUSING_STRUCTURE_CONTRACT = register(
		"corrupted_housing_structure_contract",
		new CatalogStructureContractItem(settings("corrupted_housing_structure_contract").method_7889(8), true, VanillaStructureCatalog.StructureCategory.HOUSING)
	);

	public static final class_1792 CORRUPTED_UTILITY_STRUCTURE_CONTRACT = register(
		"corrupted_utility_structure_contract",
		new CatalogStructureContractItem(settings("corrupted_utility_structure_contract").method_7889(8), true, VanillaStructureCatalog.StructureCategory.UTILITY)
	);

	public static final class_1792 CORRUPTED_FORTIFICATION_STRUCTURE_CONTRACT = register(
		"corrupted_fortification_structure_contract",
		new CatalogStructureContractItem(settings("corrupted_fortification_structure_contract").method_7889(8), true, VanillaStructureCatalog.StructureCategory.FORTIFICATION)
	);

	public static final class_1792 CORRUPTED_GRAND_STRUCTURE_CONTRACT = register(
		"corrupted_grand_structure_contract",
		new CatalogStructureContractItem(settings("corrupted_grand_structure_contract").method_7889(4), true, VanillaStructureCatalog.StructureCategory.GRAND)
	);

	/**
	 * Escort contracts never call method_7889, so they keep whatever fresh settings carry; they
	 * differ only by EscortTier.
	 */
	public static final class_1792 LIGHT_ESCORT_CONTRACT = register(
		"light_escort_contract",
		new SummonEscortContractItem(settings("light_escort_contract"), SummonEscortContractItem.EscortTier.LIGHT)
	);

	public static final class_1792 MEDIUM_ESCORT_CONTRACT = register(
		"medium_escort_contract",
		new SummonEscortContractItem(settings("medium_escort_contract"), SummonEscortContractItem.EscortTier.MEDIUM)
	);

	public static final class_1792 HEAVY_ESCORT_CONTRACT = register(
		"heavy_escort_contract",
		new SummonEscortContractItem(settings("heavy_escort_contract"), SummonEscortContractItem.EscortTier.HEAVY)
	);

	public static final class_1792 SQUAD_ESCORT_CONTRACT = register(
		"squad_escort_contract",
		new SummonEscortContractItem(settings("squad_escort_contract"), SummonEscortContractItem.EscortTier.SQUAD)
	);

	public static final class_1792 ELITE_ESCORT_CONTRACT = register(
		"elite_escort_contract",
		new SummonEscortContractItem(settings("elite_escort_contract"), SummonEscortContractItem.EscortTier.ELITE)
	);

	/**
	 * Registered into a separate registry field, class_7923.field_44687, under its own id
	 * invillagers:main. The icon is passed as a lambda, so its stack is built whenever the
	 * supplier is called rather than during field initialization, and the title uses the text key
	 * itemGroup.invillagers.
	 */
	public static final class_1761 MAIN_GROUP = class_2378.method_10230(
		class_7923.field_44687,
		class_2960.method_60655("invillagers", "main"),
		FabricItemGroup.builder()
			.method_47320(() -> class_1802.field_8687.method_7854())
			.method_47321(class_2561.method_43471("itemGroup.invillagers"))
			.method_47324()
	);

	private ModItems() {
	}

	/**
	 * Overloads the public no-argument register(). This one is private, is used only by the field
	 * initializers, and returns what class_2378.method_10230 gives back so each field holds that
	 * value.
	 */
	private static class_1792 register(String path, class_1792 item) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("invillagers", path), item);
	}

	public static void register() {
		// Class initialization registers the items. Keep this method as the explicit load point.
	}

	/**
	 * Builds fresh settings for one item. It reads no static field, so any initializer can call it
	 * regardless of field order. Example: path farmland_contract gives a key for
	 * invillagers:farmland_contract under class_7924.field_41197.
	 */
	private static class_1792.class_1793 settings(String path) {
		return new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("invillagers", path)));
	}
}
