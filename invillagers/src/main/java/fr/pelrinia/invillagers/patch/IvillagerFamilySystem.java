/*
 * Marks and recognises entities of one family that splits into a village branch and an illager
 * branch. The mark methods add the family tag plus one branch tag through method_5780. The checks
 * read method_5752 and also accept fixed entity classes without any tag, so an untagged
 * InVillagerEntity counts as village branch. isIvillagerFamily holds for the family tag or for
 * either branch; null is a no-op for the marks and gives false for the checks.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.InVillagerEntity;
import fr.pelrinia.invillagers.entity.PillagerGuardEntity;

import net.minecraft.class_1297;
import net.minecraft.class_1564;
import net.minecraft.class_1581;
import net.minecraft.class_1584;
import net.minecraft.class_1632;

final class IvillagerFamilySystem {
    static final String FAMILY_IVILLAGER_TAG = "invillagers.family.ivillager";
    static final String BRANCH_ILLAGER_TAG = "invillagers.branch.ivillager_illager";
    static final String BRANCH_VILLAGE_TAG = "invillagers.branch.ivillager_village";

    private IvillagerFamilySystem() {
    }

    static void markVillageBranch(class_1297 entity) {
        if (entity == null) {
            return;
        }
        entity.method_5780(FAMILY_IVILLAGER_TAG);
        entity.method_5780(BRANCH_VILLAGE_TAG);
    }

    static void markIllagerBranch(class_1297 entity) {
        if (entity == null) {
            return;
        }
        entity.method_5780(FAMILY_IVILLAGER_TAG);
        entity.method_5780(BRANCH_ILLAGER_TAG);
    }

    static boolean isVillageBranch(class_1297 entity) {
        return entity != null && (entity.method_5752().contains(BRANCH_VILLAGE_TAG) || entity instanceof InVillagerEntity);
    }

    /**
     * An entity passes both branch checks if both mark methods were called on it.
     */
    static boolean isIllagerBranch(class_1297 entity) {
        return entity != null && (entity.method_5752().contains(BRANCH_ILLAGER_TAG)
                || entity instanceof PillagerGuardEntity
                || entity instanceof class_1632
                || entity instanceof class_1564
                || entity instanceof class_1581
                || entity instanceof class_1584);
    }

    static boolean isIvillagerFamily(class_1297 entity) {
        return entity != null && (entity.method_5752().contains(FAMILY_IVILLAGER_TAG) || isVillageBranch(entity) || isIllagerBranch(entity));
    }
}
