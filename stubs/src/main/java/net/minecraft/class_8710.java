// Stand-in for Minecraft's CustomPayload (CustomPacketPayload): a mod payload; type() names its id (intermediary method_56479).
package net.minecraft;

public interface class_8710 {
	class_9154<? extends class_8710> type();

	record class_9154<T extends class_8710>(class_2960 id) {
	}
}
