// Stand-in for Minecraft's Hand (Mojang: InteractionHand): main or off hand.
package net.minecraft;

public enum class_1268 {
	field_5808,
	field_5810
}
