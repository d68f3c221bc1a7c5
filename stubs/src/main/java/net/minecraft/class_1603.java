// Stand-in for Minecraft's RangedAttackMob: a mob that can shoot at a target.
package net.minecraft;

public interface class_1603 {
	void method_7105(class_1309 target, float pullProgress);
}
