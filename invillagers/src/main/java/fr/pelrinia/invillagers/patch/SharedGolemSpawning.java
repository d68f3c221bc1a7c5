/*
 * Chooses which golem type a villager's summoning produces, with stronger variants unlocked as the
 * surrounding same-faction population grows. The population is counted in a box around the
 * villager, and a population above 10 also grants one extra spawn attempt after a successful
 * summon.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1569;

public final class SharedGolemSpawning {
    private SharedGolemSpawning() {
    }

    /**
     * The base type class_1299.field_6147 is always first, followed by each variant whose minimum
     * population is met, in fixed order; the returned list is unmodifiable.
     */
    public static List<class_1299<? extends class_1439>> typesForPopulation(int population) {
        List<class_1299<? extends class_1439>> types = new ArrayList<>();
        types.add(net.minecraft.class_1299.field_6147);
        for (PatchGolemVariant variant : List.of(PatchGolemVariant.EMERALD, PatchGolemVariant.GOLD, PatchGolemVariant.DIAMOND, PatchGolemVariant.NETHERITE)) {
            if (population >= variant.minimumVillagePopulation()) {
                types.add(PatchGolemEntities.forVariant(variant));
            }
        }
        return List.copyOf(types);
    }

    /**
     * Outside a class_3218 world only the base type is returned; otherwise each eligible type has
     * an equal chance.
     */
    public static net.minecraft.class_1299<? extends class_1439> choose(net.minecraft.class_1646 villager) {
        if (!(villager.method_73183() instanceof net.minecraft.class_3218 world)) {
            return net.minecraft.class_1299.field_6147;
        }
        List<net.minecraft.class_1299<? extends class_1439>> types = typesForPopulation(population(villager, world));
        return types.get(world.method_8409().method_43048(types.size()));
    }

    /**
     * Counts villagers in the bounding box grown by 32, 16 and 32 that pass method_5805, are not
     * guards or the chief, and share the caller's faction flag; the caller itself counts when it
     * qualifies.
     */
    private static int population(net.minecraft.class_1646 villager, net.minecraft.class_3218 world) {
        boolean faction = VillageFaction.isInVillager(villager);
        return world.method_8390(
                net.minecraft.class_1646.class,
                villager.method_5829().method_1009(32.0D, 16.0D, 32.0D),
                resident -> resident.method_5805()
                        && !(resident instanceof AbstractVillageGuardEntity)
                        && !(resident instanceof VillageChiefEntity)
                        && VillageFaction.isInVillager(resident) == faction
        ).size();
    }

    /**
     * Example: a population of 11 gives 1 extra spawn, while 10 gives none.
     */
    public static int additionalSpawns(int population) {
        return population > 10 ? 1 : 0;
    }

    /**
     * Population is recounted here and again inside choose, so the extra golem's type follows the
     * same population rules as the first.
     */
    public static void spawnAdditionalAfterSuccess(net.minecraft.class_1646 villager) {
        if (!(villager.method_73183() instanceof net.minecraft.class_3218 world)
                || additionalSpawns(population(villager, world)) == 0) {
            return;
        }
        net.minecraft.class_7244.method_42122(
                choose(villager),
                net.minecraft.class_3730.field_16471,
                world,
                villager.method_24515(),
                10,
                8,
                6,
                net.minecraft.class_7244.class_7502.field_39400,
                false
        );
    }

    /**
     * True for any class_1439 that is not also a class_1569.
     */
    public static boolean isProtectiveGolem(net.minecraft.class_1309 entity) {
        return entity instanceof class_1439 && !(entity instanceof class_1569);
    }
}
