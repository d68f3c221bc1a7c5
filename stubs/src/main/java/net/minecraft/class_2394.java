// Stand-in for Minecraft's ParticleEffect (Mojang: ParticleOptions): what a particle looks like; nothing is drawn.
package net.minecraft;

/**
 * Minecraft's interface declares a method for the particle type; this one declares none.
 */
public interface class_2394 {
}
