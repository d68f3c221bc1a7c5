// Stand-in for Minecraft's ItemUsage (Mojang: ItemUtils): helpers for held-use items.
package net.minecraft;

public final class class_5328 {
	private class_5328() {
	}

	/** Starts using the held item: the host finishes the use once the item's use time has passed. */
	public static class_1269 method_29282(class_1937 world, class_1657 player, class_1268 hand) {
		// Sets no active hand on the player, unlike Minecraft, which starts the use here.
		return class_1269.field_21466;
	}

	/** Uses up one input and gives the output: returned when the input is used up, else added to the inventory or dropped. A creative player keeps the input. */
	public static class_1799 method_30012(class_1799 inputStack, class_1657 player, class_1799 outputStack) {
		if (player.method_31549().field_7477) {
			return inputStack;
		}
		inputStack.method_7934(1);
		if (inputStack.method_7960()) {
			return outputStack;
		}
		if (!player.method_7270(outputStack)) {
			player.method_7328(outputStack, false);
		}
		return inputStack;
	}
}
