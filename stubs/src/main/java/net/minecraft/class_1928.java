// Stand-in for Minecraft's GameRules: every rule keeps its default value.
package net.minecraft;

public class class_1928 {
	public static final class_4313<Boolean> field_19388 = new class_4313<>("mobGriefing", true);
	public static final class_4313<Boolean> MOB_GRIEFING = field_19388;

	public boolean method_8355(class_4313<Boolean> key) {
		return get(key);
	}

	public <T> T get(class_4313<T> key) {
		return key.defaultValue;
	}

	/** Stand-in for GameRules.Key: a rule's name and default value. */
	public static final class class_4313<T> {
		private final String name;
		private final T defaultValue;

		class_4313(String name, T defaultValue) {
			this.name = name;
			this.defaultValue = defaultValue;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
