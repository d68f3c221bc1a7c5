// Stand-in for Minecraft's EntityType: creates entities of one class, with a spawn group and a size.
package net.minecraft;

public class class_1299<T extends class_1297> {
	public static final class_1299<class_1498> field_6048 = register("zombie_horse", class_1300.method_5903(class_1498::new, class_1311.field_6302).method_17687(1.3965F, 1.6F));
	public static final class_1299<class_1542> field_6052 = register("item", class_1300.<class_1542>method_5903((type, world) -> new class_1542(world, 0.0, 0.0, 0.0, class_1799.field_8037), class_1311.field_17715).method_17687(0.25F, 0.25F));
	public static final class_1299<class_1641> field_6054 = register("zombie_villager", class_1300.method_5903(class_1641::new, class_1311.field_6302).method_17687(0.6F, 1.95F));
	public static final class_1299<class_1646> field_6077 = register("villager", class_1300.method_5903(class_1646::new, class_1311.field_17715).method_17687(0.6F, 1.95F));
	/** Players join the world as they log in; the type cannot create one. */
	public static final class_1299<class_1657> field_6097 = register("player", class_1300.<class_1657>method_5903((type, world) -> null, class_1311.field_17715).method_17687(0.6F, 1.8F));
	public static final class_1299<class_1665> field_6122 = register("arrow", class_1300.method_5903(class_1665::new, class_1311.field_17715).method_17687(0.5F, 0.5F));
	public static final class_1299<class_1632> field_6117 = register("vindicator", class_1300.method_5903(class_1632::new, class_1311.field_6302).method_17687(0.6F, 1.95F));
	public static final class_1299<class_1694> field_6126 = register("chest_minecart", class_1300.method_5903(class_1694::new, class_1311.field_17715).method_17687(0.98F, 0.7F));
	public static final class_1299<class_1584> field_6134 = register("ravager", class_1300.method_5903(class_1584::new, class_1311.field_6302).method_17687(1.95F, 2.2F));
	public static final class_1299<class_1498> field_6139 = register("horse", class_1300.method_5903(class_1498::new, class_1311.field_6294).method_17687(1.3965F, 1.6F));
	public static final class_1299<class_1548> field_6046 = register("creeper", class_1300.method_5903(class_1548::new, class_1311.field_6302).method_17687(0.6F, 1.7F));
	public static final class_1299<class_1439> field_6147 = register("iron_golem", class_1300.method_5903(class_1439::new, class_1311.field_17715).method_17687(1.4F, 2.7F));
	private final class_4049<T> factory;
	private final class_1311 spawnGroup;
	private final float width;
	private final float height;
	private final class_5321<class_1299<?>> key;

	private class_1299(class_4049<T> factory, class_1311 spawnGroup, float width, float height, class_5321<class_1299<?>> key) {
		this.factory = factory;
		this.spawnGroup = spawnGroup;
		this.width = width;
		this.height = height;
		this.key = key;
	}

	/** A new entity of this type in the world (not yet added to it). */
	public T method_5883(class_1937 world, class_3730 reason) {
		// Always builds through the factory, unlike Minecraft, which gives null when the world has
		// not enabled the feature flags this type needs.
		return factory.create(this, world);
	}

	public T create(class_1937 world, class_3730 reason) {
		return method_5883(world, reason);
	}

	public class_1311 method_5891() {
		return spawnGroup;
	}

	public float method_17685() {
		return width;
	}

	public float method_17686() {
		return height;
	}

	@Override
	public String toString() {
		return "EntityType{" + key.method_29177() + "}";
	}

	private static <T extends class_1297> class_1299<T> register(String id, class_1300<T> builder) {
		class_2960 name = class_2960.method_60655("minecraft", id);
		return class_2378.method_10230(class_7923.field_41177, name, builder.method_5905(class_5321.method_29179(class_7924.field_41266, name)));
	}

	public static class class_1300<T extends class_1297> {
		private final class_4049<T> factory;
		private final class_1311 spawnGroup;
		private float width = 0.6F;
		private float height = 1.8F;

		private class_1300(class_4049<T> factory, class_1311 spawnGroup) {
			this.factory = factory;
			this.spawnGroup = spawnGroup;
		}

		public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) {
			return new class_1300<>(factory, spawnGroup);
		}

		public class_1300<T> method_17687(float width, float height) {
			this.width = width;
			this.height = height;
			return this;
		}

		/**
		 * Ignores the range in this stub, unlike Minecraft's builder, which stores it as the
		 * type's tracking range.
		 */
		public class_1300<T> method_27299(int range) {
			return this;
		}

		public class_1299<T> method_5905(class_5321<class_1299<?>> key) {
			return new class_1299<>(factory, spawnGroup, width, height, key);
		}
	}

	@FunctionalInterface
	public interface class_4049<T extends class_1297> {
		T create(class_1299<T> type, class_1937 world);
	}
}
