// Stand-in for Minecraft's VillagerType: the biome look of a villager; every new villager is of the plains type.
package net.minecraft;

public class class_3854 {
	static final class_6880<class_3854> PLAINS = new class_6880.class_6883<>(class_5321.method_29179(class_5321.method_29180(class_2960.method_60655("minecraft", "villager_type")),
			class_2960.method_60655("minecraft", "plains")), new class_3854());
}
