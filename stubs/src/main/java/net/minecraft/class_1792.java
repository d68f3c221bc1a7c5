// Stand-in for Minecraft's Item: one kind of item, with its stack size, durability and default components, and the use hooks items override.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public class class_1792 implements class_1935 {
	private final int maxCount;
	final int maxDamage;
	private final class_5321<class_1792> key;
	/** The components every new stack of this item starts with. */
	final Map<class_9331<?>, Object> components = new HashMap<>();

	public class_1792(class_1793 settings) {
		this.maxCount = settings.maxCount;
		this.maxDamage = settings.maxDamage;
		this.key = Objects.requireNonNull(settings.key, "Item id not set");
		if (settings.food != null) {
			components.put(class_9334.field_50075, settings.food);
		}
	}

	@Override
	public class_1792 method_8389() {
		return this;
	}

	public int method_7882() {
		return maxCount;
	}

	public class_1799 method_7854() {
		return new class_1799(this);
	}

	public String method_7876() {
		class_2960 id = key.method_29177();
		return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
	}

	public boolean method_45382(class_7699 features) {
		// Always enabled here; Minecraft checks the item's required features against the set.
		return true;
	}

	public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		return class_1269.field_5811;
	}

	public class_1269 method_7884(class_1838 context) {
		return class_1269.field_5811;
	}

	public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
		return stack;
	}

	public class_1839 method_7853(class_1799 stack) {
		return class_1839.field_8952;
	}

	public int method_7881(class_1799 stack, class_1309 user) {
		return 0;
	}

	public boolean method_7886(class_1799 stack) {
		Boolean glint = stack.method_58694(class_9334.ENCHANTMENT_GLINT_OVERRIDE);
		return glint != null ? glint : stack.method_57826(class_9334.field_49633);
	}

	/** What stays in the crafting grid after this item is used (nothing for the items here). */
	public class_1799 method_7858() {
		return class_1799.field_8037;
	}

	public void method_67187(class_1799 stack, class_9635 context, class_10712 displayComponent, Consumer<class_2561> textConsumer, class_1836 type) {
	}

	@Override
	public String toString() {
		return String.valueOf(class_7923.field_41178.method_10221(this));
	}

	/** Stand-in for Item.Settings (Mojang: Item.Properties). */
	public static class class_1793 {
		private int maxCount = 64;
		private int maxDamage;
		private class_4174 food;
		private class_5321<class_1792> key;
		private class_1792 useRemainder;

		public class_1793 method_7889(int maxCount) {
			this.maxCount = maxCount;
			return this;
		}

		public class_1793 method_7895(int maxDamage) {
			this.maxDamage = maxDamage;
			this.maxCount = 1;
			return this;
		}

		public class_1793 method_19265(class_4174 food) {
			this.food = food;
			return this;
		}

		public class_1793 method_63686(class_5321<class_1792> key) {
			this.key = key;
			return this;
		}

		public class_1793 method_62834(class_1792 useRemainder) {
			this.useRemainder = useRemainder;
			return this;
		}
	}

	/** Stand-in for Item.TooltipContext: what a tooltip may look up; nothing is rendered here. */
	public interface class_9635 {
	}
}
