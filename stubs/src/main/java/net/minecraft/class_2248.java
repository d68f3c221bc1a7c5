// Stand-in for Minecraft's Block: one kind of block, with its properties, its canonical states and its item.
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class class_2248 extends class_4970 implements class_1935 {
	private static final MapCodec<class_2248> CODEC = method_54094(class_2248::new);
	/** Every state made so far, in order; its index is the state's raw id. */
	private static final List<class_2680> RAW_IDS = new ArrayList<>();
	final Map<String, class_2769<?>> properties = new TreeMap<>();
	private final Map<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
	private class_2680 defaultState;
	private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();

	public class_2248(class_4970.class_2251 settings) {
		super(settings);
	}

	/** Declares a property of this block's states with its default value. */
	<T extends Comparable<T>> void property(class_2769<T> property, T defaultValue) {
		properties.put(property.name, property);
		defaults.put(property, defaultValue);
		defaultState = null;
	}

	/** The one state of this block with these property values. */
	class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
		// States are made on first request, so raw ids follow request order, unlike Minecraft,
		// which numbers every state when blocks register.
		return states.computeIfAbsent(Map.copyOf(values), key -> {
			class_2680 state = new class_2680(this, key);
			RAW_IDS.add(state);
			return state;
		});
	}

	public class_2680 method_9564() {
		if (defaultState == null) {
			defaultState = state(defaults);
		}
		return defaultState;
	}

	public class_2680 defaultBlockState() {
		return method_9564();
	}

	/** This block's default state, with the values of the properties it shares with the given state (Faction037 finds it by signature). */
	public class_2680 method_34725(class_2680 state) {
		class_2680 result = method_9564();
		for (class_2769<?> property : state.method_26204().properties.values()) {
			if (result.method_28498(property)) {
				result = result.withValueOf(property, state);
			}
		}
		return result;
	}

	@Override
	public class_1792 method_8389() {
		class_1792 air = class_1802.field_8162;
		return class_1747.BLOCK_ITEMS.getOrDefault(this, air);
	}

	public class_1792 asItem() {
		return method_8389();
	}

	public static class_2248 byItem(class_1792 item) {
		return item instanceof class_1747 blockItem ? blockItem.method_7711() : class_2246.field_10124;
	}

	public class_6880<class_2248> method_40142() {
		return class_7923.field_41175.method_10223(id()).orElseThrow();
	}

	public static int method_9507(class_2680 state) {
		return RAW_IDS.indexOf(state);
	}

	/** Connections to neighbours are not modelled: the state stays as it is. */
	public static class_2680 method_9510(class_2680 state, class_1937 world, class_2338 pos) {
		return state;
	}

	/**
	 * What breaking the state drops, as the loot tables give it: a vanilla block its item (a grown crop also its produce);
	 * another namespace's block the items its data/<ns>/loot_table/blocks/<path>.json names, nothing without one.
	 */
	public static List<class_1799> method_9609(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity, class_1297 breaker, class_1799 tool) {
		List<class_1799> drops = new ArrayList<>();
		class_2248 block = state.method_26204();
		if (block.method_8389() != class_1802.field_8162) {
			if (block.id().method_12836().equals("minecraft")) {
				drops.add(new class_1799(block.method_8389()));
			} else {
				lootTableItems(block.id()).forEach(item -> drops.add(new class_1799(item)));
			}
		}
		if (block == class_2246.field_10219) {
			drops.add(new class_1799(class_1802.field_8831));
		}
		if (block instanceof class_2302 crop && crop.method_9825(state) && crop.produce != null) {
			drops.add(new class_1799(class_7923.field_41178.method_63535(class_2960.method_60655("minecraft", crop.produce))));
		}
		return drops;
	}

	/** The items named by the item entries of the block's loot table on the classpath. */
	private static List<class_1792> lootTableItems(class_2960 id) {
		List<class_1792> items = new ArrayList<>();
		String path = "data/" + id.method_12836() + "/loot_table/blocks/" + id.method_12832() + ".json";
		try (java.io.InputStream in = class_2248.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null) {
				return items;
			}
			com.google.gson.JsonObject table = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
			for (com.google.gson.JsonElement pool : table.getAsJsonArray("pools")) {
				for (com.google.gson.JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
					if ("minecraft:item".equals(entry.getAsJsonObject().get("type").getAsString())) {
						items.add(class_7923.field_41178.method_63535(class_2960.method_60654(entry.getAsJsonObject().get("name").getAsString())));
					}
				}
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return items;
	}

	public static List<class_1799> getDrops(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity, class_1297 breaker, class_1799 tool) {
		return method_9609(state, world, pos, blockEntity, breaker, tool);
	}

	/** Drops the stack as an item entity in the middle of the block. */
	public static void method_9577(class_1937 world, class_2338 pos, class_1799 stack) {
		if (world.method_8608() || stack.method_7960()) {
			return;
		}
		// Minecraft also checks the block-drops game rule, jitters the spawn point and sets a
		// pickup delay; this stub does none of that.
		world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack));
	}

	public static void popResource(class_3218 world, class_2338 pos, class_1799 stack) {
		method_9577(world, pos, stack);
	}

	public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
	}

	/**
	 * Minecraft also spawns break particles here; this stub only returns the state.
	 */
	public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
		return state;
	}

	@Override
	protected MapCodec<? extends class_2248> method_53969() {
		return CODEC;
	}

	class_2960 id() {
		return settings.key != null ? settings.key.method_29177() : class_7923.field_41175.method_10221(this);
	}

	@Override
	public String toString() {
		return "Block{" + id() + "}";
	}
}
