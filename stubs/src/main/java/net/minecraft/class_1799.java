// Stand-in for Minecraft's ItemStack: an item, a count, a damage value and the stack's data components over the item's defaults.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An item stack model: an item, a count, a damage field and a per-stack component map seeded from
 * the item's defaults. Copies, comparisons and the codec all read those three.
 */
public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799((class_1935) null, 0);
	public static final class_1799 EMPTY = field_8037;
	/** Saves id, count, damage and the changed components that have a codec. */
	public static final Codec<class_1799> field_24671 = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 input) {
			Map<String, T> map = new LinkedHashMap<>();
			map.put("id", ops.createString(class_7923.field_41178.method_10221(input.method_7909()).toString()));
			map.put("count", ops.createInt(input.count));
			// Damage is saved here as its own top-level key, while in the game it is a data
			// component and is written under components.
			if (input.damage > 0) {
				map.put("damage", ops.createInt(input.damage));
			}
			Map<String, T> components = new LinkedHashMap<>();
			input.method_57380().changes.forEach((type, value) -> {
				if (value != null && type.codec() != null) {
					components.put(type.id(), encode(ops, type, value));
				}
			});
			if (!components.isEmpty()) {
				map.put("components", ops.createMap(components));
			}
			return DataResult.success(ops.createMap(map));
		}

		@Override
		public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
			return ops.getMap(input).flatMap(map -> {
				if (!map.containsKey("id")) {
					return DataResult.error(() -> "item stack without id");
				}
				class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(ops.getStringValue(map.get("id")).getOrThrow()));
				if (item == null) {
					return DataResult.error(() -> "unknown item " + map.get("id"));
				}
				class_1799 stack = new class_1799(item, map.containsKey("count") ? ops.getNumberValue(map.get("count")).getOrThrow().intValue() : 1);
				if (map.containsKey("damage")) {
					stack.damage = ops.getNumberValue(map.get("damage")).getOrThrow().intValue();
				}
				if (map.containsKey("components")) {
					Map<String, T> components = ops.getMap(map.get("components")).getOrThrow();
					// Only these four component types are read back, and encoding skips types
					// without a codec, so other changed components are lost on a save and load.
					for (class_9331<?> type : COMPONENT_TYPES) {
						if (components.containsKey(type.id())) {
							stack.components.put(type, type.codec().parse(ops, components.get(type.id())).getOrThrow());
						}
					}
				}
				return DataResult.success(stack);
			});
		}
	};
	private static final class_9331<?>[] COMPONENT_TYPES = {class_9334.field_49628, class_9334.field_49630, class_9334.field_49631, class_9334.field_49632};

	private final class_1792 item;
	private int count;
	private int damage;
	private final Map<class_9331<?>, Object> components;

	public class_1799(class_1935 item) {
		this(item, 1);
	}

	public class_1799(class_1935 item, int count) {
		this.item = item == null ? null : item.method_8389();
		this.count = count;
		this.components = this.item == null ? new HashMap<>() : new HashMap<>(this.item.components);
	}

	@SuppressWarnings("unchecked")
	private static <T, V> T encode(DynamicOps<T> ops, class_9331<V> type, Object value) {
		return type.codec().encodeStart(ops, (V) value).getOrThrow();
	}

	public class_1792 method_7909() {
		return item == null ? class_1802.field_8162 : item;
	}

	public class_1792 getItem() {
		return method_7909();
	}

	public boolean method_7960() {
		return item == null || item == class_1802.field_8162 || count <= 0;
	}

	public boolean isEmpty() {
		return method_7960();
	}

	public int method_7947() {
		return method_7960() ? 0 : count;
	}

	public int getCount() {
		return method_7947();
	}

	public void method_7939(int count) {
		this.count = count;
	}

	public void method_7933(int amount) {
		count += amount;
	}

	public void method_7934(int amount) {
		count -= amount;
	}

	public void shrink(int amount) {
		method_7934(amount);
	}

	/** Decrements unless the entity is a player in creative mode. */
	public void method_57008(int amount, class_1309 entity) {
		if (!(entity instanceof class_1657 player && player.method_31549().field_7477)) {
			method_7934(amount);
		}
	}

	public void method_58408(int max) {
		if (count > max) {
			count = max;
		}
	}

	public int method_7914() {
		return method_7909().method_7882();
	}

	public class_1799 method_7971(int amount) {
		int taken = Math.min(amount, count);
		class_1799 part = method_46651(taken);
		method_7934(taken);
		return part;
	}

	public class_1799 method_7972() {
		return method_7960() ? field_8037 : method_46651(count);
	}

	public class_1799 copy() {
		return method_7972();
	}

	public class_1799 method_46651(int count) {
		if (method_7960()) {
			return field_8037;
		}
		class_1799 copy = new class_1799(item, count);
		copy.damage = damage;
		copy.components.clear();
		copy.components.putAll(components);
		return copy;
	}

	public class_1799 copyWithCount(int count) {
		return method_46651(count);
	}

	public boolean method_31574(class_1792 item) {
		return method_7909() == item;
	}

	public boolean is(class_1792 item) {
		return method_31574(item);
	}

	public boolean method_31573(class_6862<class_1792> tag) {
		return class_3489.contains(tag, method_7909());
	}

	/** Whether this tool is right for mining the block: pickaxes of stone or better, axes and shovels. */
	public boolean method_7951(class_2680 state) {
		// The block state is ignored and the answer comes from the item id alone, whereas the game
		// checks the tool component's rules against the block.
		String path = class_7923.field_41178.method_10221(method_7909()).method_12832();
		return path.endsWith("_pickaxe") && !path.startsWith("wooden_") && !path.startsWith("golden_") || path.endsWith("_axe") || path.endsWith("_shovel");
	}

	public boolean method_7963() {
		return method_7909().maxDamage > 0 && !components.containsKey(class_9334.field_49630);
	}

	public int method_7936() {
		return method_7909().maxDamage;
	}

	public int method_7919() {
		return damage;
	}

	public boolean isDamageableItem() {
		return method_7963();
	}

	public int getMaxDamage() {
		return method_7936();
	}

	public int getDamageValue() {
		return method_7919();
	}

	public void method_7974(int damage) {
		// Only negative values are clamped here; the game also caps damage at the maximum damage.
		this.damage = Math.max(0, damage);
	}

	public class_2561 method_7964() {
		class_2561 name = method_58694(class_9334.field_49631);
		return name != null ? name : class_2561.method_43471(method_7909().method_7876());
	}

	@SuppressWarnings("unchecked")
	public <T> T method_58694(class_9331<? extends T> type) {
		return (T) components.get(type);
	}

	public boolean method_57826(class_9331<?> type) {
		return components.containsKey(type);
	}

	public <T> T method_57379(class_9331<? super T> type, T value) {
		@SuppressWarnings("unchecked")
		T previous = (T) (value == null ? components.remove(type) : components.put(type, value));
		return previous;
	}

	public <T> T set(class_9331<? super T> type, T value) {
		return method_57379(type, value);
	}

	public class_9326 method_57380() {
		Map<class_9331<?>, Object> changes = new HashMap<>();
		Set<class_9331<?>> types = new HashSet<>(components.keySet());
		types.addAll(method_7909().components.keySet());
		for (class_9331<?> type : types) {
			if (!Objects.equals(components.get(type), method_7909().components.get(type))) {
				changes.put(type, components.get(type));
			}
		}
		return new class_9326(changes);
	}

	public void method_57366(class_9326 changes) {
		changes.changes.forEach((type, value) -> {
			if (value == null) {
				components.remove(type);
			} else {
				components.put(type, value);
			}
		});
	}

	public void method_7978(class_6880<class_1887> enchantment, int level) {
		class_9304.class_9305 builder = new class_9304.class_9305(components.containsKey(class_9334.field_49633) ? (class_9304) components.get(class_9334.field_49633) : class_9304.field_49385);
		builder.method_57547(enchantment, level);
		components.put(class_9334.field_49633, builder.method_57549());
	}

	/** Two empty stacks match, whatever item an emptied one held. */
	public static boolean method_31577(class_1799 a, class_1799 b) {
		return a.method_7960() && b.method_7960() || a.method_7909() == b.method_7909() && a.damage == b.damage && sameComponents(a.components, b.components);
	}

	/** Texts (names, lore lines) count as equal when they show the same string. */
	private static boolean sameComponents(Map<class_9331<?>, Object> a, Map<class_9331<?>, Object> b) {
		if (!a.keySet().equals(b.keySet())) {
			return false;
		}
		for (class_9331<?> type : a.keySet()) {
			Object x = a.get(type);
			Object y = b.get(type);
			// Comparing by string makes texts that differ only in style equal, unlike the game,
			// which compares the text objects themselves.
			boolean same = x instanceof class_2561 tx && y instanceof class_2561 ty ? tx.getString().equals(ty.getString())
					: x instanceof class_9290 lx && y instanceof class_9290 ly ? lx.comp_2400().stream().map(class_2561::getString).toList().equals(ly.comp_2400().stream().map(class_2561::getString).toList())
					: Objects.equals(x, y);
			if (!same) {
				return false;
			}
		}
		return true;
	}

	public static boolean method_7973(class_1799 a, class_1799 b) {
		return a == b || a.method_7947() == b.method_7947() && method_31577(a, b);
	}

	@Override
	public String toString() {
		return method_7947() + " " + class_7923.field_41178.method_10221(method_7909());
	}
}
