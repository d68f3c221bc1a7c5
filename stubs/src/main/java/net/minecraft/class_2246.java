// Stand-in for Minecraft's Blocks: the vanilla blocks, each registered under its minecraft: id when this class loads.
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;

/**
 * Holds only part of Minecraft's block list, and many entries that are their own block classes in
 * Minecraft are plain class_2248 instances here. Examples are the crafting table, furnace,
 * composter, cauldron, hopper, bell, campfire, lectern and anvil. Each field still registers at
 * class load under its minecraft: id, as in Minecraft.
 */
public final class class_2246 {
	public static final class_2248 field_10124 = register("air", class_2248::new, class_4970.class_2251.method_9637().air());
	public static final class_2248 field_9987 = register("bedrock", class_2248::new, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F));
	public static final class_2248 field_10340 = register("stone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10474 = register("granite", class_2248::new, settings().method_50013());
	public static final class_2248 field_10508 = register("diorite", class_2248::new, settings().method_50013());
	public static final class_2248 field_10115 = register("andesite", class_2248::new, settings().method_50013());
	public static final class_2248 field_10093 = register("polished_andesite", class_2248::new, settings().method_50013());
	public static final class_2248 field_27165 = register("tuff", class_2248::new, settings().method_50013());
	public static final class_2248 field_28888 = register("deepslate", class_2248::new, settings().method_50013());
	public static final class_2248 field_29031 = register("cobbled_deepslate", class_2248::new, settings().method_50013());
	public static final class_2248 field_28889 = register("cobbled_deepslate_stairs", class_2510::new, settings().method_50013());
	public static final class_2248 field_28898 = register("deepslate_tile_slab", class_2482::new, settings().method_50013());
	public static final class_2248 field_28900 = register("deepslate_bricks", class_2248::new, settings().method_50013());
	public static final class_2248 field_10219 = block("grass_block");
	public static final class_2248 field_10566 = block("dirt");
	public static final class_2248 field_10253 = block("coarse_dirt");
	public static final class_2248 field_10520 = block("podzol");
	public static final class_2248 field_10402 = block("mycelium");
	public static final class_2248 field_28685 = block("rooted_dirt");
	public static final class_2248 field_10194 = register("dirt_path", class_2248::new, settings().shaped());
	public static final class_2248 field_10362 = register("farmland", class_2246::farmland, settings().shaped());
	public static final class_2248 field_10445 = register("cobblestone", class_2248::new, settings().method_50013());
	public static final class_2248 field_9989 = register("mossy_cobblestone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10596 = register("cobblestone_stairs", class_2510::new, settings().method_50013());
	public static final class_2248 field_10625 = register("cobblestone_wall", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_10056 = register("stone_bricks", class_2248::new, settings().method_50013());
	public static final class_2248 field_10416 = register("cracked_stone_bricks", class_2248::new, settings().method_50013());
	public static final class_2248 field_10392 = register("stone_brick_stairs", class_2510::new, settings().method_50013());
	public static final class_2248 field_10131 = register("stone_brick_slab", class_2482::new, settings().method_50013());
	public static final class_2248 field_10102 = block("sand");
	public static final class_2248 field_10534 = block("red_sand");
	public static final class_2248 field_10255 = block("gravel");
	public static final class_2248 field_10460 = block("clay");
	public static final class_2248 field_37576 = block("mud");
	public static final class_2248 field_37556 = block("packed_mud");
	public static final class_2248 field_37557 = register("mud_bricks", class_2248::new, settings().method_50013());
	public static final class_2248 field_37558 = register("mud_brick_stairs", class_2510::new, settings().method_50013());
	public static final class_2248 field_9979 = register("sandstone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10361 = register("chiseled_sandstone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10467 = register("smooth_sandstone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10292 = register("cut_sandstone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10007 = register("sandstone_slab", class_2482::new, settings().method_50013());
	public static final class_2248 field_10142 = register("sandstone_stairs", class_2510::new, settings().method_50013());
	public static final class_2248 field_10630 = register("sandstone_wall", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_10344 = register("red_sandstone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10518 = register("cut_red_sandstone", class_2248::new, settings().method_50013());
	public static final class_2248 field_10624 = register("red_sandstone_slab", class_2482::new, settings().method_50013());
	public static final class_2248 field_10420 = register("red_sandstone_stairs", class_2510::new, settings().method_50013());
	public static final class_2248 field_10415 = register("terracotta", class_2248::new, settings().method_50013());
	public static final class_2248 field_10418 = register("coal_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29219 = register("deepslate_coal_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10212 = register("iron_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29027 = register("deepslate_iron_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_27120 = register("copper_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29221 = register("deepslate_copper_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10571 = register("gold_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29026 = register("deepslate_gold_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10442 = register("diamond_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29029 = register("deepslate_diamond_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10080 = register("redstone_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29030 = register("deepslate_redstone_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10090 = register("lapis_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29028 = register("deepslate_lapis_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10013 = register("emerald_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_29220 = register("deepslate_emerald_ore", class_2248::new, settings().method_50013());
	public static final class_2248 field_10201 = register("diamond_block", class_2248::new, settings().method_50013());
	public static final class_2248 field_10381 = register("coal_block", class_2248::new, settings().method_50013());
	public static final class_2248 field_10359 = block("hay_block");
	public static final class_2248 field_10295 = block("ice");
	public static final class_2248 field_10225 = block("packed_ice");
	public static final class_2248 field_10384 = block("blue_ice");
	public static final class_2248 field_10491 = block("snow_block");
	public static final class_2248 field_27879 = register("powder_snow", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10092 = register("magma_block", class_2248::new, settings().method_50013());
	public static final class_2248 field_10431 = block("oak_log");
	public static final class_2248 field_10037 = block("spruce_log");
	public static final class_2248 field_10511 = block("birch_log");
	public static final class_2248 field_10306 = block("jungle_log");
	public static final class_2248 field_10533 = block("acacia_log");
	public static final class_2248 field_10010 = block("dark_oak_log");
	public static final class_2248 field_37545 = block("mangrove_log");
	public static final class_2248 field_42729 = block("cherry_log");
	public static final class_2248 field_10519 = block("stripped_oak_log");
	public static final class_2248 field_10436 = block("stripped_spruce_log");
	public static final class_2248 field_10366 = block("stripped_birch_log");
	public static final class_2248 field_10254 = block("stripped_jungle_log");
	public static final class_2248 field_10622 = block("stripped_acacia_log");
	public static final class_2248 field_10244 = block("stripped_dark_oak_log");
	public static final class_2248 field_37548 = block("stripped_mangrove_log");
	public static final class_2248 field_42732 = block("stripped_cherry_log");
	public static final class_2248 field_10161 = block("oak_planks");
	public static final class_2248 field_9975 = block("spruce_planks");
	public static final class_2248 field_10148 = block("birch_planks");
	public static final class_2248 field_10334 = block("jungle_planks");
	public static final class_2248 field_10218 = block("acacia_planks");
	public static final class_2248 field_10075 = block("dark_oak_planks");
	public static final class_2248 field_37577 = block("mangrove_planks");
	public static final class_2248 field_42751 = block("cherry_planks");
	public static final class_2248 field_10119 = register("oak_slab", class_2482::new, settings());
	public static final class_2248 field_10071 = register("spruce_slab", class_2482::new, settings());
	public static final class_2248 field_10257 = register("birch_slab", class_2482::new, settings());
	public static final class_2248 field_10617 = register("jungle_slab", class_2482::new, settings());
	public static final class_2248 field_10031 = register("acacia_slab", class_2482::new, settings());
	public static final class_2248 field_10500 = register("dark_oak_slab", class_2482::new, settings());
	public static final class_2248 field_37564 = register("mangrove_slab", class_2482::new, settings());
	public static final class_2248 field_42746 = register("cherry_slab", class_2482::new, settings());
	public static final class_2248 field_10563 = register("oak_stairs", class_2510::new, settings());
	public static final class_2248 field_10569 = register("spruce_stairs", class_2510::new, settings());
	public static final class_2248 field_10408 = register("birch_stairs", class_2510::new, settings());
	public static final class_2248 field_10122 = register("jungle_stairs", class_2510::new, settings());
	public static final class_2248 field_10256 = register("acacia_stairs", class_2510::new, settings());
	public static final class_2248 field_10616 = register("dark_oak_stairs", class_2510::new, settings());
	public static final class_2248 field_37561 = register("mangrove_stairs", class_2510::new, settings());
	public static final class_2248 field_42744 = register("cherry_stairs", class_2510::new, settings());
	public static final class_2248 field_10620 = register("oak_fence", class_2354::new, settings());
	public static final class_2248 field_10020 = register("spruce_fence", class_2354::new, settings());
	public static final class_2248 field_10299 = register("birch_fence", class_2354::new, settings());
	public static final class_2248 field_10319 = register("jungle_fence", class_2354::new, settings());
	public static final class_2248 field_10144 = register("acacia_fence", class_2354::new, settings());
	public static final class_2248 field_10132 = register("dark_oak_fence", class_2354::new, settings());
	public static final class_2248 field_37565 = register("mangrove_fence", class_2354::new, settings());
	public static final class_2248 field_42747 = register("cherry_fence", class_2354::new, settings());
	public static final class_2248 field_10188 = register("oak_fence_gate", class_2349::new, settings());
	public static final class_2248 field_10291 = register("spruce_fence_gate", class_2349::new, settings());
	public static final class_2248 field_10513 = register("birch_fence_gate", class_2349::new, settings());
	public static final class_2248 field_10041 = register("jungle_fence_gate", class_2349::new, settings());
	public static final class_2248 field_10457 = register("acacia_fence_gate", class_2349::new, settings());
	public static final class_2248 field_10196 = register("dark_oak_fence_gate", class_2349::new, settings());
	public static final class_2248 field_37563 = register("mangrove_fence_gate", class_2349::new, settings());
	public static final class_2248 field_42745 = register("cherry_fence_gate", class_2349::new, settings());
	public static final class_2248 field_10149 = register("oak_door", class_2323::new, settings());
	public static final class_2248 field_10521 = register("spruce_door", class_2323::new, settings());
	public static final class_2248 field_10352 = register("birch_door", class_2323::new, settings());
	public static final class_2248 field_10627 = register("jungle_door", class_2323::new, settings());
	public static final class_2248 field_10232 = register("acacia_door", class_2323::new, settings());
	public static final class_2248 field_10403 = register("dark_oak_door", class_2323::new, settings());
	public static final class_2248 field_37566 = register("mangrove_door", class_2323::new, settings());
	public static final class_2248 field_42748 = register("cherry_door", class_2323::new, settings());
	public static final class_2248 field_10503 = register("oak_leaves", class_2397::new, settings());
	public static final class_2248 field_9988 = register("spruce_leaves", class_2397::new, settings());
	public static final class_2248 field_10539 = register("birch_leaves", class_2397::new, settings());
	public static final class_2248 field_10335 = register("jungle_leaves", class_2397::new, settings());
	public static final class_2248 field_10098 = register("acacia_leaves", class_2397::new, settings());
	public static final class_2248 field_10035 = register("dark_oak_leaves", class_2397::new, settings());
	public static final class_2248 field_37551 = register("mangrove_leaves", class_2397::new, settings());
	public static final class_2248 field_42731 = register("cherry_leaves", class_2397::new, settings());
	public static final class_2248 field_10394 = register("oak_sapling", class_2473::new, settings());
	public static final class_2248 field_10217 = register("spruce_sapling", class_2473::new, settings());
	public static final class_2248 field_10575 = register("birch_sapling", class_2473::new, settings());
	public static final class_2248 field_10276 = register("jungle_sapling", class_2473::new, settings());
	public static final class_2248 field_10385 = register("acacia_sapling", class_2473::new, settings());
	public static final class_2248 field_10160 = register("dark_oak_sapling", class_2473::new, settings());
	public static final class_2248 field_42727 = register("cherry_sapling", class_2473::new, settings());
	public static final class_2248 field_37544 = register("mangrove_propagule", class_7115::new, settings());
	public static final class_2248 field_10120 = register("white_bed", class_2244::new, settings());
	public static final class_2248 field_10141 = register("gray_bed", class_2244::new, settings());
	public static final class_2248 field_10527 = register("blue_bed", class_2244::new, settings());
	public static final class_2248 field_10069 = register("red_bed", class_2244::new, settings());
	public static final class_2248 field_9980 = block("crafting_table");
	/**
	 * Furnace, blast furnace, smoker, brewing stand, hopper, bell, lectern and campfires are plain
	 * blocks here with no block entity, while in Minecraft each of them has one.
	 */
	public static final class_2248 field_10181 = register("furnace", class_2248::new, settings().method_50013());
	public static final class_2248 field_16329 = block("smithing_table");
	public static final class_2248 field_17563 = register("composter", class_2248::new, settings().shaped());
	public static final class_2248 field_16328 = register("barrel", class_3708::new, settings());
	public static final class_2248 field_16331 = block("fletching_table");
	public static final class_2248 field_10083 = block("loom");
	public static final class_2248 field_16330 = register("lectern", class_2248::new, settings().shaped());
	public static final class_2248 field_16336 = block("cartography_table");
	public static final class_2248 field_10333 = register("brewing_stand", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_16333 = register("blast_furnace", class_2248::new, settings().method_50013());
	public static final class_2248 field_16337 = register("grindstone", class_2248::new, settings().shaped());
	public static final class_2248 field_10593 = register("cauldron", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_16334 = register("smoker", class_2248::new, settings().method_50013());
	public static final class_2248 field_16335 = register("stonecutter", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_10034 = register("chest", class_2281::new, settings());
	public static final class_2248 field_10380 = register("trapped_chest", class_2281::new, settings());
	public static final class_2248 field_10312 = register("hopper", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_16332 = register("bell", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_23261 = register("lodestone", class_2248::new, settings().method_50013());
	public static final class_2248 field_22422 = block("target");
	public static final class_2248 field_10406 = register("red_banner", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10336 = register("torch", class_2246::torch, settings().noCollision(false));
	/**
	 * A plain block here, so nothing ties it to a wall, while Minecraft's wall torch needs a solid
	 * side behind it and faces away from it.
	 */
	public static final class_2248 field_10099 = register("wall_torch", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_22092 = register("soul_torch", class_2246::torch, settings().noCollision(false));
	public static final class_2248 field_22093 = register("soul_wall_torch", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10523 = register("redstone_torch", class_2246::torch, settings().noCollision(false));
	public static final class_2248 field_10301 = register("redstone_wall_torch", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_16541 = register("lantern", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_22110 = register("soul_lantern", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_17350 = register("campfire", class_2248::new, settings().shaped());
	public static final class_2248 field_23860 = register("soul_campfire", class_2248::new, settings().shaped());
	public static final class_2248 field_10036 = register("fire", class_2248::new, settings().noCollision(true));
	public static final class_2248 field_22089 = register("soul_fire", class_2248::new, settings().noCollision(true));
	public static final class_2248 field_10382 = register("water", class_2404::new, settings().fluid(class_3611.WATER));
	public static final class_2248 field_10164 = register("lava", class_2404::new, settings().fluid(class_3611.LAVA));
	public static final class_2248 field_10293 = register("wheat", settings -> new class_2302(settings, 7, "wheat"), settings());
	public static final class_2248 field_10341 = register("beetroots", settings -> new class_2302(settings, 3, "beetroot"), settings());
	public static final class_2248 field_10609 = register("carrots", settings -> new class_2302(settings, 7, null), settings());
	public static final class_2248 field_10247 = register("potatoes", settings -> new class_2302(settings, 7, null), settings());
	public static final class_2248 field_10029 = register("cactus", class_2248::new, settings().shaped());
	public static final class_2248 field_10211 = register("bamboo", class_2248::new, settings().shaped());
	public static final class_2248 field_10424 = register("sugar_cane", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10251 = register("brown_mushroom", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10428 = register("dead_bush", class_2248::new, settings().noCollision(true));
	public static final class_2248 field_10376 = register("seagrass", class_2248::new, settings().noCollision(true));
	public static final class_2248 field_10238 = register("tall_seagrass", class_2248::new, settings().noCollision(true));
	public static final class_2248 field_9993 = register("kelp", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10463 = register("kelp_plant", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_28680 = register("moss_carpet", class_2248::new, settings().shaped());
	public static final class_2248 field_10343 = register("cobweb", class_2248::new, settings().noCollision(false));
	public static final class_2248 field_10260 = register("spawner", class_2246::spawner, settings().method_50013().shaped());
	public static final class_2248 field_10535 = register("anvil", class_2248::new, settings().method_50013().shaped());
	public static final class_2248 field_10495 = register("flower_pot", class_2248::new, settings().shaped());
	public static final class_2248 field_16492 = register("scaffolding", class_3736::new, settings());
	public static final class_2248 field_10147 = block("carved_pumpkin");
	public static final class_2248 field_10009 = block("jack_o_lantern");
	/**
	 * Structure block, jigsaw and command block are plain blocks here, while in Minecraft each
	 * carries a block entity holding its settings or command.
	 */
	public static final class_2248 field_10465 = register("structure_block", class_2248::new, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F));
	public static final class_2248 field_10369 = register("structure_void", class_2248::new, settings().noCollision(true));
	public static final class_2248 field_16540 = register("jigsaw", class_2248::new, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F));
	public static final class_2248 field_10499 = register("barrier", class_2248::new, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F));
	public static final class_2248 field_10398 = register("end_portal_frame", class_2248::new, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F).shaped());
	public static final class_2248 field_10525 = register("command_block", class_2248::new, class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F));
	public static final class_2248 WHEAT = field_10293;
	public static final class_2248 BEETROOTS = field_10341;
	public static final class_2248 CARROTS = field_10609;
	public static final class_2248 POTATOES = field_10247;
	public static final class_2248 CRAFTING_TABLE = field_9980;

	private class_2246() {
	}

	/**
	 * Gives every block hardness and blast resistance 1.5. Minecraft sets these per block, for
	 * example dirt at 0.5, and stone at hardness 1.5 with resistance 6.
	 */
	private static class_4970.class_2251 settings() {
		return class_4970.class_2251.method_9637().method_9632(1.5F);
	}

	private static class_2248 block(String id) {
		return register(id, class_2248::new, settings());
	}

	private static class_2248 register(String id, Function<class_4970.class_2251, class_2248> factory, class_4970.class_2251 settings) {
		class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, class_2960.method_60655("minecraft", id));
		return class_2378.method_10230(class_7923.field_41175, key.method_29177(), factory.apply(settings.method_63500(key)));
	}

	/** A torch stands only on the solid top of the block below. */
	private static class_2248 torch(class_4970.class_2251 settings) {
		return new class_2248(settings) {
			@Override
			protected boolean method_9558(class_2680 state, class_1937 world, class_2338 pos) {
				// Requires a full solid top face below. Minecraft's torch needs only a small
				// centre square there, so it also stands on fences and walls.
				return world.method_8320(pos.method_10074()).method_26206(world, pos.method_10074(), class_2350.field_11036);
			}
		};
	}

	private static class_2248 farmland(class_4970.class_2251 settings) {
		return new class_2248(settings) {
			{
				// Only this one property is set, starting at 0. Minecraft's farmland also grows
				// wet near water, dries out over time and turns to dirt when trampled.
				property(class_2741.field_12510, 0);
			}
		};
	}

	private static class_2237 spawner(class_4970.class_2251 settings) {
		// No ticker is given, so the block entity is never ticked. Minecraft's spawner block ticks
		// its block entity to spawn mobs.
		return new class_2237(settings) {
			@Override
			public class_2586 method_10123(class_2338 pos, class_2680 state) {
				return new class_2636(pos, state);
			}

			@Override
			protected MapCodec<? extends class_2237> method_53969() {
				// Builds a new codec on each call, whereas Minecraft's spawner block returns one
				// shared constant.
				return method_54094(class_2246::spawner);
			}
		};
	}
}
