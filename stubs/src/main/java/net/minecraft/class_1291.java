// Stand-in for Minecraft's StatusEffect (Mojang: MobEffect): a kind of effect, with the attribute modifiers it applies.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class class_1291 {
	private final class_4081 category;
	private final int color;
	private final List<Modifier> modifiers = new ArrayList<>();

	protected class_1291(class_4081 category, int color) {
		this.category = category;
		this.color = color;
	}

	public class_1291 method_5566(class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 operation) {
		modifiers.add(new Modifier(attribute, id, amount, operation));
		return this;
	}

	/** Each modifier at the given amplifier (the amount grows with the level). */
	void forEachModifier(int amplifier, BiConsumer<class_6880<class_1320>, class_1322> consumer) {
		for (Modifier modifier : modifiers) {
			consumer.accept(modifier.attribute(), new class_1322(modifier.id(), modifier.amount() * (amplifier + 1), modifier.operation()));
		}
	}

	private record Modifier(class_6880<class_1320> attribute, class_2960 id, double amount, class_1322.class_1323 operation) {
	}
}
