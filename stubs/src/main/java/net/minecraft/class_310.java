// Stand-in for Minecraft's MinecraftClient: the in-process client; its player is the server player, it holds the open screen, the crosshair target and the options, and ticks with the server.
package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 {
	private static final class_310 INSTANCE = new class_310();
	public class_1657 field_1724;
	public class_1937 field_1687;
	public class_437 field_1755;
	public class_239 field_1765;
	public final class_315 field_1690 = new class_315();
	public final class_312 field_1729 = new class_312();

	public static class_310 method_1551() {
		return INSTANCE;
	}

	public void method_1507(class_437 screen) {
		field_1755 = screen;
		if (screen != null) {
			screen.method_25423(this, 854, 480);
		}
	}

	/** One client tick: START_CLIENT_TICK fires, the open screen ticks, and with no screen the game takes the attack and use presses. */
	public void method_1574() {
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
		if (field_1755 != null) {
			field_1755.method_25393();
			return;
		}
		// Presses are drained unused; Minecraft attacks or uses for each.
		while (field_1690.field_1886.method_1436() || field_1690.field_1904.method_1436()) {
		}
	}
}
