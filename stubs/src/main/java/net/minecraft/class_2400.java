// Stand-in for Minecraft's SimpleParticleType: a particle with no options.
package net.minecraft;

public class class_2400 implements class_2394 {
	class_2400() {
	}
}
