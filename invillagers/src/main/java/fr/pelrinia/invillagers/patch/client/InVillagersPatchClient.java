/*
 * Client entry point that registers renderers for every patch golem type and for the diamond
 * golem.
 */
package fr.pelrinia.invillagers.patch.client;

import fr.pelrinia.invillagers.patch.PatchGolemEntities;
import fr.pelrinia.invillagers.patch.PatchGolemVariant;
import fr.pelrinia.invillagers.registry.ModEntities;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

public final class InVillagersPatchClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Each type gets a PatchGolemRenderer, which chooses the texture per entity from its
        // variant.
        PatchGolemEntities.allTypes().forEach(entityType -> EntityRendererRegistry.register(entityType, PatchGolemRenderer::new));
        // The diamond golem instead gets a fixed renderer that reuses the texture of the DIAMOND
        // variant.
        EntityRendererRegistry.register(ModEntities.DIAMOND_GOLEM, context -> new FixedTextureIronGolemRenderer(
                context,
                PatchGolemVariant.DIAMOND.texture()
        ));
    }
}
