/*
 * Registers seven entity types under the invillagers namespace as static fields. register() then
 * gives each type its default attributes through Fabric's FabricDefaultAttributeRegistry. Every
 * entry follows the same chain: a builder made from the entity class's constructor and a
 * class_1311 value, a size pair from method_17687, and a class_5321 key built from the same path
 * as the registry id. Calling register() first runs class initialization, so all seven fields are
 * set before the attribute calls read them.
 */
package fr.pelrinia.invillagers.registry;

import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModEntities {
	/**
	 * The path in_villager is written twice, once as the registry id and once inside the key. Both
	 * must change together, in this and every entry below, so the id and the key keep naming the
	 * same type.
	 */
	public static final class_1299<InVillagerEntity> IN_VILLAGER = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "in_villager"),
		class_1299.class_1300.method_5903(InVillagerEntity::new, class_1311.field_6294)
			.method_17687(0.6F, 1.95F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "in_villager")))
	);

	public static final class_1299<VillageGuardSwordsmanEntity> VILLAGE_GUARD_SWORDSMAN = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "village_guard_swordsman"),
		class_1299.class_1300.method_5903(VillageGuardSwordsmanEntity::new, class_1311.field_6294)
			.method_17687(0.6F, 1.95F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "village_guard_swordsman")))
	);

	public static final class_1299<VillageGuardArcherEntity> VILLAGE_GUARD_ARCHER = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "village_guard_archer"),
		class_1299.class_1300.method_5903(VillageGuardArcherEntity::new, class_1311.field_6294)
			.method_17687(0.6F, 1.95F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "village_guard_archer")))
	);

	/**
	 * Of the five entries sized 0.6 by 1.95, this is the only one using class_1311.field_6302
	 * instead of field_6294.
	 */
	public static final class_1299<PillagerGuardEntity> PILLAGER_GUARD = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "pillager_guard"),
		class_1299.class_1300.method_5903(PillagerGuardEntity::new, class_1311.field_6302)
			.method_17687(0.6F, 1.95F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "pillager_guard")))
	);

	public static final class_1299<VillageChiefEntity> VILLAGE_CHIEF = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "village_chief"),
		class_1299.class_1300.method_5903(VillageChiefEntity::new, class_1311.field_6294)
			.method_17687(0.6F, 1.95F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "village_chief")))
	);

	/**
	 * Both golem entries share class_1311.field_17715 and the larger pair 1.4, 2.9 instead of 0.6,
	 * 1.95.
	 */
	public static final class_1299<CompanionIronGolemEntity> COMPANION_IRON_GOLEM = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "companion_iron_golem"),
		class_1299.class_1300.method_5903(CompanionIronGolemEntity::new, class_1311.field_17715)
			.method_17687(1.4F, 2.9F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "companion_iron_golem")))
	);

	public static final class_1299<DiamondGolemEntity> DIAMOND_GOLEM = class_2378.method_10230(
		class_7923.field_41177,
		class_2960.method_60655("invillagers", "diamond_golem"),
		class_1299.class_1300.method_5903(DiamondGolemEntity::new, class_1311.field_17715)
			.method_17687(1.4F, 2.9F)
			.method_5905(class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("invillagers", "diamond_golem")))
	);

	/**
	 * Private so the class serves only as a holder of its static fields.
	 */
	private ModEntities() {
	}

	/**
	 * Each of the seven types has exactly one line here, so a type added above without a matching
	 * call gets no default attributes from this method. The swordsman and archer each call a
	 * createGuardAttributes declared on their own class.
	 */
	public static void register() {
		FabricDefaultAttributeRegistry.register(IN_VILLAGER, InVillagerEntity.createInVillagerAttributes());
		FabricDefaultAttributeRegistry.register(VILLAGE_GUARD_SWORDSMAN, VillageGuardSwordsmanEntity.createGuardAttributes());
		FabricDefaultAttributeRegistry.register(VILLAGE_GUARD_ARCHER, VillageGuardArcherEntity.createGuardAttributes());
		FabricDefaultAttributeRegistry.register(PILLAGER_GUARD, PillagerGuardEntity.createPillagerGuardAttributes());
		FabricDefaultAttributeRegistry.register(VILLAGE_CHIEF, VillageChiefEntity.createVillageChiefAttributes());
		FabricDefaultAttributeRegistry.register(COMPANION_IRON_GOLEM, CompanionIronGolemEntity.createCompanionIronGolemAttributes());
		FabricDefaultAttributeRegistry.register(DIAMOND_GOLEM, DiamondGolemEntity.createDiamondGolemAttributes());
	}
}
