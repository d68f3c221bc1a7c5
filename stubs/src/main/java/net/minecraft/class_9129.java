// Stand-in for Minecraft's RegistryByteBuf (RegistryFriendlyByteBuf): the buffer play payloads are written to.
package net.minecraft;

public class class_9129 extends class_2540 {
}
