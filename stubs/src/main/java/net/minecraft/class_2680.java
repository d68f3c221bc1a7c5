// Stand-in for Minecraft's BlockState: one block with one value for each of its properties; states are canonical, so == compares them.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Answers questions about solidity, shape and side faces from the block's settings flags instead
 * of from real block shapes, as Minecraft's BlockState does.
 */
public final class class_2680 {
	/** Written as {Name: "ns:id", Properties: {key: "value", …}}, the form structure templates use. */
	public static final Codec<class_2680> field_24734 = new Codec<>() {
		@Override
		public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2680 state) {
			Map<String, T> map = new LinkedHashMap<>();
			map.put("Name", ops.createString(state.block.id().toString()));
			if (!state.values.isEmpty()) {
				Map<String, T> properties = new LinkedHashMap<>();
				state.block.properties.values().forEach(property -> properties.put(property.name, ops.createString(property.name(state.values.get(property)))));
				map.put("Properties", ops.createMap(properties));
			}
			return DataResult.success(ops.createMap(map));
		}

		@Override
		public <T> DataResult<class_2680> parse(DynamicOps<T> ops, T input) {
			// An unknown Name parses to air here, while Minecraft's state codec reports an error
			// for a block that is not registered.
			return ops.getMap(input).flatMap(map -> {
				if (map.get("Name") == null) {
					return DataResult.error(() -> "No key Name");
				}
				Map<String, String> properties = new HashMap<>();
				if (map.get("Properties") != null) {
					ops.getMap(map.get("Properties")).getOrThrow().forEach((key, value) -> properties.put(key, ops.getStringValue(value).getOrThrow()));
				}
				return DataResult.success(of(class_2960.method_60654(ops.getStringValue(map.get("Name")).getOrThrow()), properties));
			});
		}
	};
	private final class_2248 block;
	private final Map<class_2769<?>, Comparable<?>> values;

	class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
		this.block = block;
		this.values = values;
	}

	/** The state of the block with this id, its named properties set; unknown ids give air, unknown values keep the default. */
	static class_2680 of(class_2960 id, Map<String, String> properties) {
		class_2248 block = class_7923.field_41175.method_63535(id);
		class_2680 state = (block != null ? block : class_2246.field_10124).method_9564();
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			class_2769<?> property = state.block.properties.get(entry.getKey());
			if (property != null) {
				state = state.withParsed(property, entry.getValue());
			}
		}
		return state;
	}

	private <T extends Comparable<T>> class_2680 withParsed(class_2769<T> property, String value) {
		return property.parse(value).map(parsed -> method_11657(property, parsed)).orElse(this);
	}

	<T extends Comparable<T>> class_2680 withValueOf(class_2769<T> property, class_2680 from) {
		return method_11657(property, from.method_11654(property));
	}

	public class_2248 method_26204() {
		return block;
	}

	public class_2248 getBlock() {
		return block;
	}

	public boolean method_27852(class_2248 other) {
		return block == other;
	}

	public boolean is(class_2248 other) {
		return method_27852(other);
	}

	public boolean method_26164(class_6862<class_2248> tag) {
		return class_3481.contains(tag, block);
	}

	public boolean method_28498(class_2769<?> property) {
		return values.containsKey(property);
	}

	@SuppressWarnings("unchecked")
	public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
		T value = (T) values.get(property);
		if (value == null) {
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
		}
		return value;
	}

	public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
		if (!values.containsKey(property) || !property.values.contains(value)) {
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
		}
		Map<class_2769<?>, Comparable<?>> changed = new HashMap<>(values);
		changed.put(property, value);
		return block.state(changed);
	}

	public boolean method_26215() {
		return block.settings.air;
	}

	public boolean isAir() {
		return method_26215();
	}

	/** Solid: something to stand on and bump into (not air, fluids, plants, torches…). */
	public boolean method_51366() {
		return block.settings.solid;
	}

	public boolean method_45474() {
		return block.settings.replaceable;
	}

	/** A full solid cube. */
	public boolean method_26212(class_1937 world, class_2338 pos) {
		return block.settings.solid && (block.settings.fullCube || values.get(class_2741.field_12485) == class_2771.field_12682);
	}

	/** A full solid cube, as a floor to stand on. */
	public boolean method_26216() {
		return method_26212(null, null);
	}

	public boolean method_26206(class_1937 world, class_2338 pos, class_2350 side) {
		// A bottom slab's underside counts as not full here, unlike Minecraft, where that face is
		// a full square.
		return method_26212(world, pos) || side == class_2350.field_11036 && values.get(class_2741.field_12485) == class_2771.field_12679;
	}

	public class_265 method_26220(class_1937 world, class_2338 pos) {
		// Any solid block gives a full cube here, a bottom slab included, unlike Minecraft, which
		// gives the block's real shape.
		return block.settings.solid ? class_265.FULL : class_265.EMPTY;
	}

	public boolean method_29291() {
		return block.settings.requiresTool;
	}

	public float method_26214(class_1937 world, class_2338 pos) {
		return block.settings.hardness;
	}

	public boolean method_26184(class_1937 world, class_2338 pos) {
		return block.method_9558(this, world, pos);
	}

	public boolean canSurvive(class_1937 world, class_2338 pos) {
		return method_26184(world, pos);
	}

	public class_3610 method_26227() {
		if (block.settings.fluid != null) {
			return class_3610.of(block.settings.fluid);
		}
		return values.get(class_2741.field_12508) == Boolean.TRUE ? class_3610.WATER : class_3610.EMPTY;
	}

	public boolean method_31709() {
		return block instanceof class_2343;
	}

	/** Turns every horizontal facing the state has. */
	public class_2680 method_26186(class_2470 rotation) {
		// Only direction-valued properties turn here, unlike Minecraft, where each block rotates
		// its own state, so a log's axis stays as it is.
		return turn(rotation::method_10503);
	}

	public class_2680 method_26185(class_2415 mirror) {
		return turn(mirror::method_10343);
	}

	@SuppressWarnings("unchecked")
	private class_2680 turn(java.util.function.UnaryOperator<class_2350> turn) {
		class_2680 state = this;
		for (Map.Entry<class_2769<?>, Comparable<?>> entry : values.entrySet()) {
			if (entry.getValue() instanceof class_2350 facing && entry.getKey().values.contains(turn.apply(facing))) {
				state = state.method_11657((class_2769<class_2350>) entry.getKey(), turn.apply(facing));
			}
		}
		return state;
	}

	@Override
	public String toString() {
		if (values.isEmpty()) {
			return block.toString();
		}
		StringJoiner joiner = new StringJoiner(",", block + "[", "]");
		block.properties.values().forEach(property -> joiner.add(property.name + "=" + property.name(values.get(property))));
		return joiner.toString();
	}
}
