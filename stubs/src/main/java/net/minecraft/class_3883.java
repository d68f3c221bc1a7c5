// Stand-in for Minecraft's FeatureRendererContext: what a feature renderer reads its model from.
package net.minecraft;

public interface class_3883<S, M> {
	M method_4038();
}
