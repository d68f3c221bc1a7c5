// Stand-in for Minecraft's ButtonWidget: keeps label, tooltip, visible/active flags; a press runs its action.
package net.minecraft;

/**
 * Keeps no position, size or rendering, and the stored tooltip is never read.
 */
public class class_4185 {
	public boolean field_22764 = true;
	public boolean field_22763 = true;
	private class_2561 message;
	private class_7919 tooltip;
	private final class_4241 onPress;

	protected class_4185(class_2561 message, class_4241 onPress, class_7919 tooltip) {
		this.message = message;
		this.onPress = onPress;
		this.tooltip = tooltip;
	}

	public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
		return new class_7840(message, onPress);
	}

	public class_2561 method_25369() {
		return message;
	}

	public void method_25355(class_2561 message) {
		this.message = message;
	}

	public void method_47400(class_7919 tooltip) {
		this.tooltip = tooltip;
	}

	// A click only reaches a visible, active button.
	public void method_25306() {
		if (field_22764 && field_22763) {
			onPress.onPress(this);
		}
	}

	public interface class_4241 {
		void onPress(class_4185 button);
	}

	public static class class_7840 {
		private final class_2561 message;
		private final class_4241 onPress;
		private class_7919 tooltip;

		class_7840(class_2561 message, class_4241 onPress) {
			this.message = message;
			this.onPress = onPress;
		}

		/**
		 * Ignores all four arguments, unlike the game's builder, which sets the button's bounds.
		 */
		public class_7840 method_46434(int x, int y, int width, int height) {
			return this;
		}

		public class_7840 method_46436(class_7919 tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public class_4185 method_46431() {
			return new class_4185(message, onPress, tooltip);
		}
	}
}
