// Stand-in for Minecraft's EntityAttribute (Mojang: Attribute): a named entity statistic with its default value.
package net.minecraft;

public class class_1320 {
	private final String translationKey;
	private final double defaultValue;

	public class_1320(String translationKey, double defaultValue) {
		this.translationKey = translationKey;
		this.defaultValue = defaultValue;
	}

	public double method_6169() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return translationKey;
	}
}
