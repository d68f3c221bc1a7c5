// Stand-in for Minecraft's VillagerEntityRenderState: what a frame knows of a villager.
package net.minecraft;

public class class_10080 {
	public float field_53450;
	public float field_53451;
	public float field_53447;
	public float field_53448;
	public int field_61821;
}
