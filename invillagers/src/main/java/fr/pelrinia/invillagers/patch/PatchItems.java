/*
 * Registers each item of the mod as a static field, under the id "invillagers:<path>" in the
 * registry class_7923.field_41178. settings(path) gives each item a registry key built from the
 * same path. Because the items are registered while the class initializes, calling register() only
 * has to load the class, and the registered flag turns any later call into a no-op. Fields are
 * registered in the order they are declared. The escort contract paths match the name keys that
 * PatchItemDataHelper builds from the wave and loadout.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.item.ModSpawnEggItem;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Holds only static fields and helpers; the private constructor stops anyone from creating an
 * instance.
 */
final class PatchItems {
	/**
	 * Besides the shared settings, the draught is also given method_62834(class_1802.field_8469).
	 */
	static final class_1792 GOOD_OMEN_DRAUGHT = register("good_omen_draught", new GoodOmenDraughtItem(settings("good_omen_draught").method_7889(16).method_62834(class_1802.field_8469)));
	/**
	 * The note is a BridgeQuestNoteItem. PatchItemDataHelper looks for this exact item when it
	 * searches inventories for quest notes by contract_id.
	 */
	static final class_1792 NOTE_CONTRAT_IVILLAGER = register("note_contrat_ivillager", new BridgeQuestNoteItem(settings("note_contrat_ivillager").method_7889(8)));
	/**
	 * The seal, register and insignia are plain class_1792 items with no behavior of their own.
	 * They are created and found through the id strings "sceau_chef_ivillager",
	 * "registre_convoi_ivillager" and "insigne_regence_ivillager".
	 */
	static final class_1792 SCEAU_CHEF_IVILLAGER = register("sceau_chef_ivillager", new class_1792(settings("sceau_chef_ivillager").method_7889(16)));
	static final class_1792 REGISTRE_CONVOI_IVILLAGER = register("registre_convoi_ivillager", new class_1792(settings("registre_convoi_ivillager").method_7889(16)));
	static final class_1792 INSIGNE_REGENCE_IVILLAGER = register("insigne_regence_ivillager", new class_1792(settings("insigne_regence_ivillager").method_7889(16)));
	/**
	 * The ten escort contracts pair each of five waves with each of two loadouts. Each path equals
	 * "<quality>_<tier>_escort_contract", where quality is "diamond" or "enchanted" and tier is
	 * the wave name in lower case; PatchItemDataHelper builds its name key from the same two
	 * values.
	 */
	static final class_1792 DIAMOND_LIGHT_ESCORT_CONTRACT = register("diamond_light_escort_contract", new ChiefEscortContractItem(settings("diamond_light_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.LIGHT, ChiefEscortContractItem.GuardLoadout.DIAMOND));
	static final class_1792 DIAMOND_MEDIUM_ESCORT_CONTRACT = register("diamond_medium_escort_contract", new ChiefEscortContractItem(settings("diamond_medium_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.MEDIUM, ChiefEscortContractItem.GuardLoadout.DIAMOND));
	static final class_1792 DIAMOND_HEAVY_ESCORT_CONTRACT = register("diamond_heavy_escort_contract", new ChiefEscortContractItem(settings("diamond_heavy_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.HEAVY, ChiefEscortContractItem.GuardLoadout.DIAMOND));
	static final class_1792 DIAMOND_SQUAD_ESCORT_CONTRACT = register("diamond_squad_escort_contract", new ChiefEscortContractItem(settings("diamond_squad_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.SQUAD, ChiefEscortContractItem.GuardLoadout.DIAMOND));
	static final class_1792 DIAMOND_ELITE_ESCORT_CONTRACT = register("diamond_elite_escort_contract", new ChiefEscortContractItem(settings("diamond_elite_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.ELITE, ChiefEscortContractItem.GuardLoadout.DIAMOND));
	static final class_1792 ENCHANTED_LIGHT_ESCORT_CONTRACT = register("enchanted_light_escort_contract", new ChiefEscortContractItem(settings("enchanted_light_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.LIGHT, ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND));
	static final class_1792 ENCHANTED_MEDIUM_ESCORT_CONTRACT = register("enchanted_medium_escort_contract", new ChiefEscortContractItem(settings("enchanted_medium_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.MEDIUM, ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND));
	static final class_1792 ENCHANTED_HEAVY_ESCORT_CONTRACT = register("enchanted_heavy_escort_contract", new ChiefEscortContractItem(settings("enchanted_heavy_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.HEAVY, ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND));
	static final class_1792 ENCHANTED_SQUAD_ESCORT_CONTRACT = register("enchanted_squad_escort_contract", new ChiefEscortContractItem(settings("enchanted_squad_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.SQUAD, ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND));
	static final class_1792 ENCHANTED_ELITE_ESCORT_CONTRACT = register("enchanted_elite_escort_contract", new ChiefEscortContractItem(settings("enchanted_elite_escort_contract").method_7889(8), ChiefEscortContractItem.EscortWave.ELITE, ChiefEscortContractItem.GuardLoadout.ENCHANTED_DIAMOND));
	/**
	 * There is one duty contract per DutyType passed here. Each stores its type for the item to
	 * use.
	 */
	static final class_1792 SUPPLY_RELIEF_CONTRACT = register("supply_relief_contract", new VillageDutyContractItem(settings("supply_relief_contract").method_7889(8), VillageDutyContractItem.DutyType.SUPPLY_RELIEF));
	static final class_1792 DEFENSE_RESPONSE_CONTRACT = register("defense_response_contract", new VillageDutyContractItem(settings("defense_response_contract").method_7889(8), VillageDutyContractItem.DutyType.DEFENSE_RESPONSE));
	static final class_1792 SUCCESSION_SUPPORT_CONTRACT = register("succession_support_contract", new VillageDutyContractItem(settings("succession_support_contract").method_7889(8), VillageDutyContractItem.DutyType.SUCCESSION_SUPPORT));
	/**
	 * The gold, emerald and netherite eggs use PlayerOwnedGolemSpawnEggItem, while the zombie
	 * golem egg below uses ModSpawnEggItem.
	 */
	static final class_1792 GOLD_GOLEM_SPAWN_EGG = register("gold_golem_spawn_egg", new PlayerOwnedGolemSpawnEggItem(PatchGolemEntities.GOLD_GOLEM, settings("gold_golem_spawn_egg")));
	static final class_1792 EMERALD_GOLEM_SPAWN_EGG = register("emerald_golem_spawn_egg", new PlayerOwnedGolemSpawnEggItem(PatchGolemEntities.EMERALD_GOLEM, settings("emerald_golem_spawn_egg")));
	static final class_1792 NETHERITE_GOLEM_SPAWN_EGG = register("netherite_golem_spawn_egg", new PlayerOwnedGolemSpawnEggItem(PatchGolemEntities.NETHERITE_GOLEM, settings("netherite_golem_spawn_egg")));
	static final class_1792 ZOMBIE_GOLEM_SPAWN_EGG = register("zombie_golem_spawn_egg", new ModSpawnEggItem(PatchGolemEntities.ZOMBIE_GOLEM, settings("zombie_golem_spawn_egg")));
	/**
	 * This flag is set on the first call to register() and never cleared.
	 */
	private static boolean registered;

	private PatchItems() {
	}

	/**
	 * The static fields have already been registered by the time this body runs, so the flag only
	 * keeps later calls from doing anything.
	 */
	static void register() {
		if (registered) return;
		registered = true;
	}

	/**
	 * Registers the item under the "invillagers" namespace and returns it, so each field holds the
	 * registered item.
	 */
	private static class_1792 register(String path, class_1792 item) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("invillagers", path), item);
	}

	/**
	 * The key is made in class_7924.field_41197 with the same namespace and path that register
	 * uses. At every call site the same literal is passed to both.
	 */
	private static class_1792.class_1793 settings(String path) {
		return new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("invillagers", path)));
	}
}
