/*
 * Client entry point that binds each entity type to a renderer factory and then installs the
 * structure placement controls. The vanilla type class_1299.field_6077 and the village chief share
 * BuilderVillagerRenderer, both guard types share VillageGuardRenderer, and both golems use
 * class_913.
 */
package fr.pelrinia.invillagers.client;

import fr.pelrinia.invillagers.registry.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_913;
import net.minecraft.class_934;

/** Renderers for the client entities. */
public class InVillagersClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		EntityRendererRegistry.register(class_1299.field_6077, BuilderVillagerRenderer::new);
		EntityRendererRegistry.register(ModEntities.IN_VILLAGER, InVillagerRenderer::new);
		EntityRendererRegistry.register(ModEntities.VILLAGE_GUARD_SWORDSMAN, VillageGuardRenderer::new);
		EntityRendererRegistry.register(ModEntities.VILLAGE_GUARD_ARCHER, VillageGuardRenderer::new);
		EntityRendererRegistry.register(ModEntities.PILLAGER_GUARD, class_934::new);
		EntityRendererRegistry.register(ModEntities.VILLAGE_CHIEF, BuilderVillagerRenderer::new);
		EntityRendererRegistry.register(ModEntities.COMPANION_IRON_GOLEM, class_913::new);
		EntityRendererRegistry.register(ModEntities.DIAMOND_GOLEM, class_913::new);
		// Creates the confirm key binding and the tick handler that the placement preview relies
		// on.
		StructurePlacementClient.register();
	}
}
