package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

final class ProfessionCompat {
    static final ResourceKey<VillagerProfession> LUMBERJACK_PROFESSION_KEY = ModProfessions.LUMBERJACK_PROFESSION_KEY;
    static final ResourceKey<VillagerProfession> MINER_PROFESSION_KEY = ModProfessions.MINER_PROFESSION_KEY;
    static final ResourceKey<VillagerProfession> TERRASSIER_PROFESSION_KEY = ModProfessions.TERRASSIER_PROFESSION_KEY;

    private ProfessionCompat() {
    }

    /**
     * Matching uses only the registry path, not the namespace, so a profession from any namespace
     * with the path "lumberjack" also matches.
     */
    static boolean isLumberjack(Holder<VillagerProfession> profession) {
        return hasPath(profession, "lumberjack");
    }

    static boolean isMiner(Holder<VillagerProfession> profession) {
        return hasPath(profession, "miner");
    }

    static boolean isTerrassier(Holder<VillagerProfession> profession) {
        return hasPath(profession, "terrassier");
    }

    /**
     * These entry lookups pass straight through to ModProfessions; the key constants above are the
     * same references, kept here so patch code needs just one import.
     */
    static Holder<VillagerProfession> lumberjackEntry(RegistryAccess registryManager) {
        return ModProfessions.lumberjackEntry(registryManager);
    }

    static Holder<VillagerProfession> minerEntry(RegistryAccess registryManager) {
        return ModProfessions.minerEntry(registryManager);
    }

    static Holder<VillagerProfession> terrassierEntry(RegistryAccess registryManager) {
        return ModProfessions.terrassierEntry(registryManager);
    }

    private static boolean hasPath(Holder<VillagerProfession> profession, String expectedPath) {
        // A holder bound directly to a value, with no registry key, yields an empty key and so
        // never matches any profession.
        Optional<Identifier> id = profession.unwrapKey().map(key -> key.identifier());
        return id.map(Identifier::getPath).filter(expectedPath::equals).isPresent();
    }
}
