/*
 * Mod entry point: onInitialize runs every registry and system setup call in a fixed sequence,
 * then logs once.
 */
package fr.pelrinia.invillagers.patch;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InVillagersPatch implements ModInitializer {
    /**
     * Also the namespace of every id PatchBlocks builds, and the logger's name.
     */
    public static final String MOD_ID = "invillagers";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // PatchBlocks.register() only sets a flag. The call matters because it loads PatchBlocks,
        // whose static fields register the blocks and their items at that moment.
        PatchBlocks.register();
        PatchBlockEntities.register();
        PatchGolemEntities.register();
        PatchGolemDropSystem.initialize();
        GolemCreeperTargetSystem.initialize();
        PlayerBuiltGolemFollowSystem.initialize();
        PatchItems.register();
        PatchCreativeTabSystem.initialize();
        PatchStatusEffects.register();
        PlayerRaidTitleSystem.initialize();
        VillageChiefTradeSystem.initialize();
        VillageProfessionTradeSystem.initialize();
        MercenaryContractControlSystem.initialize();
        VillageGuardSupportSystem.initialize();
        VillageChiefZombieSystem.initialize();
        VillageReputationSystem.initialize();
        InVillagerRaidSystem.initialize();
        VillageContractEventSystem.initialize();
        VillageEscortSystem.initialize();
        VillageBridgeQuestSystem.initialize();
        VillageBridgeBehaviorSystem.initialize();
        OverworldFortificationSystem.initialize();
        VillageConstructionSystem.initialize();
        FortifiedVillageLogisticsSystem.initialize();
        VillageTimeLapseSystem.initialize();
        ZombieGolemSpawnerSystem.initialize();
        LOGGER.info("Initialized expanded In-Villagers systems.");
    }
}
