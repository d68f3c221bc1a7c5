// Stand-in for Minecraft's IllagerEntityRenderState: arm, swing, attack and pose of an illager-like model.
package net.minecraft;

public class class_10035 extends class_10426 {
	public class_1306 field_53423 = class_1306.field_6183;
	public float field_53427;
	public boolean field_53422;
	public boolean field_53421;
	public class_1543.class_1544 field_53424 = class_1543.class_1544.field_21512;
}
