/*
 * Lets patch code test a villager profession by the path of its identifier and fetch the
 * lumberjack, miner and terrassier entries, passing each lookup on to ModProfessions. The three
 * predicates share one path check, and the entry methods take a registry manager from the caller.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.Optional;

import net.minecraft.class_6880;
import net.minecraft.class_5455;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_3852;

final class ProfessionCompat {
    /**
     * These keys are the same objects as those in ModProfessions, so both classes refer to
     * identical keys.
     */
    static final class_5321<class_3852> LUMBERJACK_PROFESSION_KEY = ModProfessions.LUMBERJACK_PROFESSION_KEY;
    static final class_5321<class_3852> MINER_PROFESSION_KEY = ModProfessions.MINER_PROFESSION_KEY;
    static final class_5321<class_3852> TERRASSIER_PROFESSION_KEY = ModProfessions.TERRASSIER_PROFESSION_KEY;

    private ProfessionCompat() {
    }

    /**
     * Only the path is compared, so an identifier from any namespace whose path is lumberjack also
     * matches.
     */
    static boolean isLumberjack(class_6880<class_3852> profession) {
        return hasPath(profession, "lumberjack");
    }

    static boolean isMiner(class_6880<class_3852> profession) {
        return hasPath(profession, "miner");
    }

    static boolean isTerrassier(class_6880<class_3852> profession) {
        return hasPath(profession, "terrassier");
    }

    /**
     * The entry comes from ModProfessions.lumberjackEntry using the given registry manager.
     */
    static class_6880<class_3852> lumberjackEntry(class_5455 registryManager) {
        return ModProfessions.lumberjackEntry(registryManager);
    }

    static class_6880<class_3852> minerEntry(class_5455 registryManager) {
        return ModProfessions.minerEntry(registryManager);
    }

    static class_6880<class_3852> terrassierEntry(class_5455 registryManager) {
        return ModProfessions.terrassierEntry(registryManager);
    }

    private static boolean hasPath(class_6880<class_3852> profession, String expectedPath) {
        // A profession without a key yields an empty Optional, so the method returns false.
        Optional<class_2960> id = profession.unwrapKey().map(key -> key.identifier());
        // The match is exact and case-sensitive through String.equals; for example, path "miner"
        // matches "miner" but not "Miner".
        return id.map(class_2960::getPath).filter(expectedPath::equals).isPresent();
    }
}
