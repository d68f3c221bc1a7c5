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

	/** One client tick: the open screen ticks, then END_CLIENT_TICK fires. */
	public void method_1574() {
		if (field_1755 != null) {
			field_1755.method_25393();
		}
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}
}
