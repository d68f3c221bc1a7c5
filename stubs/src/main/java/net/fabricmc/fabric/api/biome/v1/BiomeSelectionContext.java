// Stand-in for Fabric API's BiomeSelectionContext: the biome a selector is asked about (the flat stand-in world has no biome data).
package net.fabricmc.fabric.api.biome.v1;

public interface BiomeSelectionContext {
}
