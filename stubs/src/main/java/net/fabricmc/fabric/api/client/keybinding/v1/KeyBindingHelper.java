// Stand-in for Fabric API's KeyBindingHelper: a registered key binding joins the client's options.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_310;

public final class KeyBindingHelper {
	private KeyBindingHelper() {
	}

	public static class_304 registerKeyBinding(class_304 keyBinding) {
		// No duplicate check in this stub; Fabric API throws when the same binding is registered
		// twice.
		class_310.method_1551().field_1690.add(keyBinding);
		return keyBinding;
	}
}
