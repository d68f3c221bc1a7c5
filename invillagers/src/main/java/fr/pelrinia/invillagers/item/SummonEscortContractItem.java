/*
 * Summons an escort around the user, but only in a class_3218 world with a class_3222 user;
 * otherwise it returns field_5812 and does nothing. The EscortTier given at construction fixes how
 * many of four entity kinds summon creates. Each entity is given the player as commander, placed
 * at a random horizontal offset at the player's height, and added to the world. Afterwards
 * method_57008(1, user) is called on the hand's stack and field_21466 is returned.
 */
package fr.pelrinia.invillagers.item;

import fr.pelrinia.invillagers.entity.CompanionIronGolemEntity;
import fr.pelrinia.invillagers.entity.DiamondGolemEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3730;

public class SummonEscortContractItem extends class_1792 {
	private final EscortTier tier;

	public SummonEscortContractItem(class_1792.class_1793 settings, EscortTier tier) {
		// method_7889(8) is applied to whatever settings the caller passes in.
		super(settings.method_7889(8));
		this.tier = tier;
	}

	@Override
	public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		if (!(world instanceof class_3218 serverWorld) || !(user instanceof class_3222 player)) {
			return class_1269.field_5812;
		}
		summon(serverWorld, player);
		user.method_5998(hand).method_57008(1, user);
		return class_1269.field_21466;
	}

	private void summon(class_3218 world, class_3222 player) {
		// A null from method_5883 skips that entity silently, so fewer than the tier's count may
		// appear.
		for (int i = 0; i < tier.swords; i++) {
			VillageGuardSwordsmanEntity guard = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16467);
			if (guard != null) {
				guard.setCommander(player);
				// x and z each take their own method_39332(-2, 2) draw; the golem loops below use
				// -3 and 3 instead.
				guard.method_5808(player.method_23317() + world.method_8409().method_39332(-2, 2), player.method_23318(), player.method_23321() + world.method_8409().method_39332(-2, 2), 0.0F, 0.0F);
				world.method_8649(guard);
			}
		}
		for (int i = 0; i < tier.archers; i++) {
			VillageGuardArcherEntity guard = ModEntities.VILLAGE_GUARD_ARCHER.method_5883(world, class_3730.field_16467);
			if (guard != null) {
				guard.setCommander(player);
				guard.method_5808(player.method_23317() + world.method_8409().method_39332(-2, 2), player.method_23318(), player.method_23321() + world.method_8409().method_39332(-2, 2), 0.0F, 0.0F);
				world.method_8649(guard);
			}
		}
		for (int i = 0; i < tier.ironGolems; i++) {
			CompanionIronGolemEntity golem = ModEntities.COMPANION_IRON_GOLEM.method_5883(world, class_3730.field_16467);
			if (golem != null) {
				golem.setCommander(player);
				golem.method_5808(player.method_23317() + world.method_8409().method_39332(-3, 3), player.method_23318(), player.method_23321() + world.method_8409().method_39332(-3, 3), 0.0F, 0.0F);
				world.method_8649(golem);
			}
		}
		for (int i = 0; i < tier.diamondGolems; i++) {
			DiamondGolemEntity golem = ModEntities.DIAMOND_GOLEM.method_5883(world, class_3730.field_16467);
			if (golem != null) {
				golem.setCommander(player);
				golem.method_5808(player.method_23317() + world.method_8409().method_39332(-3, 3), player.method_23318(), player.method_23321() + world.method_8409().method_39332(-3, 3), 0.0F, 0.0F);
				world.method_8649(golem);
			}
		}
		// This message is sent once, after all four loops, even if some creations returned null.
		player.method_43502(class_2561.method_43471("item.invillagers.escort_contract.used"), true);
	}

	/**
	 * Counts in constructor order are swordsmen, archers, iron golems and diamond golems. SQUAD
	 * yields 4 + 3 + 1 + 1 = 9 entities, and ELITE yields 13.
	 */
	public enum EscortTier {
		LIGHT(2, 1, 0, 0),
		MEDIUM(3, 2, 0, 0),
		HEAVY(4, 2, 1, 0),
		SQUAD(4, 3, 1, 1),
		ELITE(6, 4, 2, 1);

		public final int swords;
		public final int archers;
		public final int ironGolems;
		public final int diamondGolems;

		EscortTier(int swords, int archers, int ironGolems, int diamondGolems) {
			this.swords = swords;
			this.archers = archers;
			this.ironGolems = ironGolems;
			this.diamondGolems = diamondGolems;
		}
	}
}
