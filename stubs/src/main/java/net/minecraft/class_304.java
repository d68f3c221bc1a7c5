// Stand-in for Minecraft's KeyBinding: counts presses until they are consumed; the host presses and releases it.
package net.minecraft;

public class class_304 {
	private final String translationKey;
	private final class_3675.class_307 type;
	private final int code;
	private final class_11900 category;
	private boolean pressed;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
		this.translationKey = translationKey;
		this.type = type;
		this.code = code;
		this.category = category;
	}

	public String method_1431() {
		return translationKey;
	}

	/** Consumes one press, if any is left. */
	public boolean method_1436() {
		if (timesPressed == 0) {
			return false;
		}
		timesPressed--;
		return true;
	}

	public boolean method_1434() {
		return pressed;
	}

	/** Host input: the key goes down (one press) or up. */
	public void press(boolean down) {
		if (down && !pressed) {
			timesPressed++;
		}
		pressed = down;
	}

	/** Stand-in for KeyBinding.Category. */
	public record class_11900(class_2960 id) {
		public static final class_11900 field_62556 = new class_11900(class_2960.method_60655("minecraft", "misc"));
	}
}
