/*
 * Serves as the Fabric mod entrypoint: on startup it registers the mod's content, trades and
 * networking, then three world-level managers, and logs one line when done. The calls run one
 * after another in the order written.
 */
package fr.pelrinia.invillagers;

import fr.pelrinia.invillagers.network.ModNetworking;
import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModItems;
import fr.pelrinia.invillagers.registry.ModProfessions;
import fr.pelrinia.invillagers.registry.ModTrades;
import fr.pelrinia.invillagers.world.DiamondGolemBuilder;
import fr.pelrinia.invillagers.world.InVillagerSettlementManager;
import fr.pelrinia.invillagers.world.VillageDefenseManager;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InVillagersMod implements ModInitializer {
    public static final String MOD_ID = "invillagers";
    /**
     * Shared static logger named after the mod id, so every message it writes carries that name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        ModBlocks.register();
        ModEntities.register();
        ModItems.register();
        ModProfessions.register();
        ModTrades.register();
        ModNetworking.register();

        VillageDefenseManager.register();
        InVillagerSettlementManager.register();
        DiamondGolemBuilder.register();

        // Reached only if none of the register calls above threw an exception.
        LOGGER.info("In-Villagers initialized.");
    }
}
