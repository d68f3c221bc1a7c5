// Stand-in for Minecraft's Items: the vanilla items the mod names or looks up by id, each registered under its minecraft: id (a block item where its block is registered).
package net.minecraft;

/**
 * Registers a fixed list of vanilla items under minecraft: ids in the item registry, each with
 * just a stack size, a durability or a food. Items listed only in the static block can be reached
 * by id alone. Entries made through item() are plain items with no behaviour of their own, unlike
 * the special item classes the game uses for many of them.
 */
public final class class_1802 {
	/**
	 * Air is a plain item here, while in the game it is a block item for the air block.
	 */
	public static final class_1792 field_8162 = item("air", new class_1792.class_1793());
	public static final class_1792 AIR = field_8162;
	public static final class_1792 field_8687 = item("emerald", new class_1792.class_1793());
	public static final class_1792 EMERALD = field_8687;
	public static final class_1792 field_8463 = item("golden_apple", food(4, 9.6F));
	public static final class_1792 field_8477 = item("diamond", new class_1792.class_1793());
	public static final class_1792 DIAMOND = field_8477;
	public static final class_1792 field_8620 = item("iron_ingot", new class_1792.class_1793());
	public static final class_1792 IRON_INGOT = field_8620;
	public static final class_1792 field_8695 = item("gold_ingot", new class_1792.class_1793());
	public static final class_1792 field_27022 = item("copper_ingot", new class_1792.class_1793());
	public static final class_1792 field_22020 = item("netherite_ingot", new class_1792.class_1793());
	public static final class_1792 field_33400 = item("raw_iron", new class_1792.class_1793());
	public static final class_1792 RAW_IRON = field_33400;
	public static final class_1792 field_33401 = item("raw_copper", new class_1792.class_1793());
	public static final class_1792 field_33402 = item("raw_gold", new class_1792.class_1793());
	public static final class_1792 RAW_GOLD = field_33402;
	public static final class_1792 field_8713 = item("coal", new class_1792.class_1793());
	public static final class_1792 field_8665 = item("charcoal", new class_1792.class_1793());
	public static final class_1792 field_8675 = item("iron_nugget", new class_1792.class_1793());
	public static final class_1792 field_8397 = item("gold_nugget", new class_1792.class_1793());
	public static final class_1792 field_8725 = item("redstone", new class_1792.class_1793());
	public static final class_1792 field_8759 = item("lapis_lazuli", new class_1792.class_1793());
	public static final class_1792 field_8696 = item("clay_ball", new class_1792.class_1793());
	public static final class_1792 CLAY_BALL = field_8696;
	public static final class_1792 field_8621 = item("brick", new class_1792.class_1793());
	public static final class_1792 field_8145 = item("flint", new class_1792.class_1793());
	public static final class_1792 field_8155 = item("quartz", new class_1792.class_1793());
	public static final class_1792 field_8600 = item("stick", new class_1792.class_1793());
	public static final class_1792 field_8276 = item("string", new class_1792.class_1793());
	public static final class_1792 field_8601 = item("glowstone_dust", new class_1792.class_1793());
	public static final class_1792 field_8745 = item("leather", new class_1792.class_1793());
	public static final class_1792 field_8407 = item("paper", new class_1792.class_1793());
	public static final class_1792 PAPER = field_8407;
	public static final class_1792 field_8529 = item("book", new class_1792.class_1793());
	public static final class_1792 BOOK = field_8529;
	/**
	 * The writable book, map, compass, item frame, bottles and bone meal are plain items here, so
	 * using them does nothing, unlike their own item classes in the game.
	 */
	public static final class_1792 field_8674 = item("writable_book", new class_1792.class_1793().method_7889(1));
	public static final class_1792 WRITABLE_BOOK = field_8674;
	public static final class_1792 field_8598 = item("enchanted_book", new class_1792.class_1793().method_7889(1));
	public static final class_1792 field_8895 = item("map", new class_1792.class_1793());
	public static final class_1792 field_8251 = item("compass", new class_1792.class_1793());
	public static final class_1792 field_8143 = item("item_frame", new class_1792.class_1793());
	public static final class_1792 field_8469 = item("glass_bottle", new class_1792.class_1793());
	public static final class_1792 field_8287 = item("experience_bottle", new class_1792.class_1793());
	public static final class_1792 EXPERIENCE_BOTTLE = field_8287;
	public static final class_1792 field_8288 = item("totem_of_undying", new class_1792.class_1793().method_7889(1));
	public static final class_1792 field_8861 = item("wheat", new class_1792.class_1793());
	public static final class_1792 WHEAT = field_8861;
	public static final class_1792 field_8317 = block("wheat_seeds", "wheat", new class_1792.class_1793());
	public static final class_1792 WHEAT_SEEDS = field_8317;
	public static final class_1792 field_8309 = block("beetroot_seeds", "beetroots", new class_1792.class_1793());
	public static final class_1792 BEETROOT_SEEDS = field_8309;
	public static final class_1792 field_8186 = item("beetroot", food(1, 1.2F));
	public static final class_1792 field_8179 = block("carrot", "carrots", food(3, 3.6F));
	public static final class_1792 CARROT = field_8179;
	public static final class_1792 field_8567 = block("potato", "potatoes", food(1, 0.6F));
	public static final class_1792 POTATO = field_8567;
	public static final class_1792 field_8635 = item("poisonous_potato", food(2, 1.2F));
	public static final class_1792 field_8324 = item("bone_meal", new class_1792.class_1793());
	public static final class_1792 field_8229 = item("bread", food(5, 6.0F));
	public static final class_1792 BREAD = field_8229;
	public static final class_1792 field_8046 = item("beef", food(3, 1.8F));
	public static final class_1792 field_8176 = item("cooked_beef", food(8, 12.8F));
	public static final class_1792 COOKED_BEEF = field_8176;
	public static final class_1792 field_8429 = item("cod", food(2, 0.4F));
	public static final class_1792 field_8373 = item("cooked_cod", food(5, 6.0F));
	public static final class_1792 COOKED_COD = field_8373;
	public static final class_1792 field_8209 = item("salmon", food(2, 0.4F));
	public static final class_1792 field_8509 = item("cooked_salmon", food(6, 9.6F));
	public static final class_1792 field_8726 = item("chicken", food(2, 1.2F));
	public static final class_1792 field_8544 = item("cooked_chicken", food(6, 7.2F));
	public static final class_1792 COOKED_CHICKEN = field_8544;
	public static final class_1792 field_8748 = item("mutton", food(2, 1.2F));
	public static final class_1792 field_8347 = item("cooked_mutton", food(6, 9.6F));
	public static final class_1792 COOKED_MUTTON = field_8347;
	public static final class_1792 field_8504 = item("rabbit", food(3, 1.8F));
	public static final class_1792 field_8752 = item("cooked_rabbit", food(5, 6.0F));
	public static final class_1792 field_8279 = item("apple", food(4, 2.4F));
	public static final class_1792 field_8741 = item("pumpkin_pie", food(8, 4.8F));
	public static final class_1792 field_8512 = item("baked_potato", food(5, 6.0F));
	public static final class_1792 field_8261 = item("cooked_porkchop", food(8, 12.8F));
	public static final class_1792 COOKED_PORKCHOP = field_8261;
	/**
	 * No use remainder is set, so nothing is left after eating here; in the game rabbit stew gives
	 * its bowl back.
	 */
	public static final class_1792 field_8308 = item("rabbit_stew", food(10, 12.0F).method_7889(1));
	public static final class_1792 RABBIT_STEW = field_8308;
	public static final class_1792 field_8511 = item("rotten_flesh", food(4, 0.8F));
	public static final class_1792 field_8428 = item("bowl", new class_1792.class_1793());
	public static final class_1792 field_8107 = item("arrow", new class_1792.class_1793());
	/**
	 * The bow, crossbow and shield carry only durability; the game's drawing, loading and blocking
	 * are absent because the base use hook does nothing.
	 */
	public static final class_1792 field_8102 = item("bow", new class_1792.class_1793().method_7895(384));
	public static final class_1792 BOW = field_8102;
	public static final class_1792 field_8399 = item("crossbow", new class_1792.class_1793().method_7895(465));
	public static final class_1792 CROSSBOW = field_8399;
	public static final class_1792 field_8255 = item("shield", new class_1792.class_1793().method_7895(336));
	public static final class_1792 SHIELD = field_8255;
	/**
	 * Swords and tools are plain items with durability only: they have no attack damage, mining
	 * speed or tool rules. The axes are not the axe class, so they strip no logs.
	 */
	public static final class_1792 field_8371 = item("iron_sword", new class_1792.class_1793().method_7895(250));
	public static final class_1792 IRON_SWORD = field_8371;
	public static final class_1792 field_8802 = item("diamond_sword", new class_1792.class_1793().method_7895(1561));
	public static final class_1792 DIAMOND_SWORD = field_8802;
	public static final class_1792 field_8475 = item("iron_axe", new class_1792.class_1793().method_7895(250));
	public static final class_1792 field_8556 = item("diamond_axe", new class_1792.class_1793().method_7895(1561));
	public static final class_1792 field_8403 = item("iron_pickaxe", new class_1792.class_1793().method_7895(250));
	public static final class_1792 field_8377 = item("diamond_pickaxe", new class_1792.class_1793().method_7895(1561));
	public static final class_1792 field_8699 = item("iron_shovel", new class_1792.class_1793().method_7895(250));
	public static final class_1792 field_8609 = item("iron_hoe", new class_1792.class_1793().method_7895(250));
	/**
	 * Armour here has durability but no armour points and no equipment slot.
	 */
	public static final class_1792 field_8743 = item("iron_helmet", new class_1792.class_1793().method_7895(165));
	public static final class_1792 IRON_HELMET = field_8743;
	public static final class_1792 field_8523 = item("iron_chestplate", new class_1792.class_1793().method_7895(240));
	public static final class_1792 IRON_CHESTPLATE = field_8523;
	public static final class_1792 field_8396 = item("iron_leggings", new class_1792.class_1793().method_7895(225));
	public static final class_1792 IRON_LEGGINGS = field_8396;
	public static final class_1792 field_8660 = item("iron_boots", new class_1792.class_1793().method_7895(195));
	public static final class_1792 IRON_BOOTS = field_8660;
	public static final class_1792 field_8805 = item("diamond_helmet", new class_1792.class_1793().method_7895(363));
	public static final class_1792 DIAMOND_HELMET = field_8805;
	public static final class_1792 field_8058 = item("diamond_chestplate", new class_1792.class_1793().method_7895(528));
	public static final class_1792 DIAMOND_CHESTPLATE = field_8058;
	public static final class_1792 field_8348 = item("diamond_leggings", new class_1792.class_1793().method_7895(495));
	public static final class_1792 DIAMOND_LEGGINGS = field_8348;
	public static final class_1792 field_8285 = item("diamond_boots", new class_1792.class_1793().method_7895(429));
	public static final class_1792 DIAMOND_BOOTS = field_8285;
	public static final class_1792 field_8267 = item("leather_helmet", new class_1792.class_1793().method_7895(55));
	public static final class_1792 field_8370 = item("leather_boots", new class_1792.class_1793().method_7895(65));
	public static final class_1792 field_8175 = item("saddle", new class_1792.class_1793().method_7889(1));
	public static final class_1792 field_8550 = item("bucket", new class_1792.class_1793().method_7889(16));
	/**
	 * Buckets are plain items that neither pick up nor place fluids, and the water bucket sets no
	 * bucket to be left in the crafting grid, unlike the game's.
	 */
	public static final class_1792 field_8705 = item("water_bucket", new class_1792.class_1793().method_7889(1));
	public static final class_1792 field_27876 = item("powder_snow_bucket", new class_1792.class_1793().method_7889(1));
	/**
	 * Spawn eggs are plain items and spawn nothing when used.
	 */
	public static final class_1792 field_8086 = item("villager_spawn_egg", new class_1792.class_1793());
	public static final class_1792 VILLAGER_SPAWN_EGG = field_8086;
	public static final class_1792 PILLAGER_SPAWN_EGG = item("pillager_spawn_egg", new class_1792.class_1793());
	public static final class_1792 VINDICATOR_SPAWN_EGG = item("vindicator_spawn_egg", new class_1792.class_1793());
	public static final class_1792 field_8536 = block("bookshelf", "bookshelf", new class_1792.class_1793());
	public static final class_1792 field_17534 = block("cake", "cake", new class_1792.class_1793().method_7889(1));
	public static final class_1792 field_17528 = block("hay_block", "hay_block", new class_1792.class_1793());
	public static final class_1792 field_8121 = block("ladder", "ladder", new class_1792.class_1793());
	public static final class_1792 LADDER = field_8121;
	public static final class_1792 field_16311 = block("grindstone", "grindstone", new class_1792.class_1793());
	public static final class_1792 field_8810 = block("torch", "torch", new class_1792.class_1793());
	public static final class_1792 TORCH = field_8810;
	public static final class_1792 field_22001 = block("soul_torch", "soul_torch", new class_1792.class_1793());
	public static final class_1792 field_8530 = block("redstone_torch", "redstone_torch", new class_1792.class_1793());
	public static final class_1792 field_16539 = block("lantern", "lantern", new class_1792.class_1793());
	public static final class_1792 LANTERN = field_16539;
	public static final class_1792 field_22016 = block("soul_lantern", "soul_lantern", new class_1792.class_1793());
	public static final class_1792 field_8106 = block("chest", "chest", new class_1792.class_1793());
	public static final class_1792 CHEST = field_8106;
	public static final class_1792 field_16307 = block("barrel", "barrel", new class_1792.class_1793());
	public static final class_1792 BARREL = field_16307;
	public static final class_1792 field_16482 = block("scaffolding", "scaffolding", new class_1792.class_1793());
	public static final class_1792 field_19044 = block("white_wool", "white_wool", new class_1792.class_1793());
	public static final class_1792 field_8850 = block("white_carpet", "white_carpet", new class_1792.class_1793());
	public static final class_1792 field_8258 = block("white_bed", "white_bed", new class_1792.class_1793().method_7889(1));
	public static final class_1792 field_20412 = block("cobblestone", "cobblestone", new class_1792.class_1793());
	public static final class_1792 COBBLESTONE = field_20412;
	public static final class_1792 field_20391 = block("stone", "stone", new class_1792.class_1793());
	public static final class_1792 STONE = field_20391;
	public static final class_1792 field_20390 = block("smooth_stone", "smooth_stone", new class_1792.class_1793());
	public static final class_1792 field_20395 = block("stone_bricks", "stone_bricks", new class_1792.class_1793());
	public static final class_1792 STONE_BRICKS = field_20395;
	public static final class_1792 field_29025 = block("cobbled_deepslate", "cobbled_deepslate", new class_1792.class_1793());
	public static final class_1792 COBBLESTONE_WALL = block("cobblestone_wall", "cobblestone_wall", new class_1792.class_1793());
	public static final class_1792 field_8583 = block("oak_log", "oak_log", new class_1792.class_1793());
	public static final class_1792 OAK_LOG = field_8583;
	public static final class_1792 field_8684 = block("spruce_log", "spruce_log", new class_1792.class_1793());
	public static final class_1792 field_8170 = block("birch_log", "birch_log", new class_1792.class_1793());
	public static final class_1792 field_8125 = block("jungle_log", "jungle_log", new class_1792.class_1793());
	public static final class_1792 field_8820 = block("acacia_log", "acacia_log", new class_1792.class_1793());
	public static final class_1792 field_8652 = block("dark_oak_log", "dark_oak_log", new class_1792.class_1793());
	public static final class_1792 field_37512 = block("mangrove_log", "mangrove_log", new class_1792.class_1793());
	public static final class_1792 field_42692 = block("cherry_log", "cherry_log", new class_1792.class_1793());
	public static final class_1792 field_8808 = block("stripped_dark_oak_log", "stripped_dark_oak_log", new class_1792.class_1793());
	public static final class_1792 field_8118 = block("oak_planks", "oak_planks", new class_1792.class_1793());
	public static final class_1792 OAK_PLANKS = field_8118;
	public static final class_1792 field_8113 = block("spruce_planks", "spruce_planks", new class_1792.class_1793());
	public static final class_1792 field_8792 = block("oak_fence", "oak_fence", new class_1792.class_1793());
	public static final class_1792 OAK_FENCE = field_8792;
	public static final class_1792 field_8831 = block("dirt", "dirt", new class_1792.class_1793());
	public static final class_1792 field_8281 = block("obsidian", "obsidian", new class_1792.class_1793());
	public static final class_1792 field_8893 = block("glass", "glass", new class_1792.class_1793());
	public static final class_1792 field_8773 = block("iron_block", "iron_block", new class_1792.class_1793());
	public static final class_1792 field_8603 = block("diamond_block", "diamond_block", new class_1792.class_1793());
	public static final class_1792 DIAMOND_BLOCK = field_8603;
	public static final class_1792 field_8733 = block("emerald_block", "emerald_block", new class_1792.class_1793());
	public static final class_1792 EMERALD_BLOCK = field_8733;
	public static final class_1792 SAND = block("sand", "sand", new class_1792.class_1793());
	public static final class_1792 MUD = block("mud", "mud", new class_1792.class_1793());
	public static final class_1792 PODZOL = block("podzol", "podzol", new class_1792.class_1793());
	public static final class_1792 SPONGE = block("sponge", "sponge", new class_1792.class_1793());
	public static final class_1792 BAMBOO = block("bamboo", "bamboo", new class_1792.class_1793());
	public static final class_1792 DARK_OAK_SAPLING = block("dark_oak_sapling", "dark_oak_sapling", new class_1792.class_1793());
	public static final class_1792 MANGROVE_PROPAGULE = block("mangrove_propagule", "mangrove_propagule", new class_1792.class_1793());	public static final ColorSet BANNER = new ColorSet(block("red_banner", "red_banner", new class_1792.class_1793().method_7889(16)), block("orange_banner", "orange_banner", new class_1792.class_1793().method_7889(16)), block("green_banner", "green_banner", new class_1792.class_1793().method_7889(16)), block("blue_banner", "blue_banner", new class_1792.class_1793().method_7889(16)), block("purple_banner", "purple_banner", new class_1792.class_1793().method_7889(16)));

	static {
		// The items registered here have no field, so other code must look them up by id in the
		// item registry.
		item("wooden_pickaxe", new class_1792.class_1793().method_7895(59));
		item("wooden_axe", new class_1792.class_1793().method_7895(59));
		item("wooden_shovel", new class_1792.class_1793().method_7895(59));
		item("stone_pickaxe", new class_1792.class_1793().method_7895(131));
		item("stone_axe", new class_1792.class_1793().method_7895(131));
		item("stone_shovel", new class_1792.class_1793().method_7895(131));
		item("diamond_shovel", new class_1792.class_1793().method_7895(1561));
		block("dark_oak_planks", "dark_oak_planks", new class_1792.class_1793());
		block("oak_sapling", "oak_sapling", new class_1792.class_1793());
		block("spruce_sapling", "spruce_sapling", new class_1792.class_1793());
		block("birch_sapling", "birch_sapling", new class_1792.class_1793());
		block("jungle_sapling", "jungle_sapling", new class_1792.class_1793());
		block("acacia_sapling", "acacia_sapling", new class_1792.class_1793());
		block("cherry_sapling", "cherry_sapling", new class_1792.class_1793());
		block("oak_door", "oak_door", new class_1792.class_1793());
		block("dark_oak_door", "dark_oak_door", new class_1792.class_1793());
		block("red_bed", "red_bed", new class_1792.class_1793().method_7889(1));
		block("gray_bed", "gray_bed", new class_1792.class_1793().method_7889(1));
		block("blue_bed", "blue_bed", new class_1792.class_1793().method_7889(1));
		block("crafting_table", "crafting_table", new class_1792.class_1793());
		block("oak_fence_gate", "oak_fence_gate", new class_1792.class_1793());
		block("cracked_stone_bricks", "cracked_stone_bricks", new class_1792.class_1793());
		block("bell", "bell", new class_1792.class_1793());
		block("composter", "composter", new class_1792.class_1793());
		block("loom", "loom", new class_1792.class_1793());
		block("fletching_table", "fletching_table", new class_1792.class_1793());
		block("lectern", "lectern", new class_1792.class_1793());
		block("cartography_table", "cartography_table", new class_1792.class_1793());
		block("brewing_stand", "brewing_stand", new class_1792.class_1793());
		block("blast_furnace", "blast_furnace", new class_1792.class_1793());
		block("smithing_table", "smithing_table", new class_1792.class_1793());
		block("smoker", "smoker", new class_1792.class_1793());
		block("cauldron", "cauldron", new class_1792.class_1793());
		block("stonecutter", "stonecutter", new class_1792.class_1793());
		block("target", "target", new class_1792.class_1793());
		block("campfire", "campfire", new class_1792.class_1793());
		block("hopper", "hopper", new class_1792.class_1793());
		block("trapped_chest", "trapped_chest", new class_1792.class_1793());	}

	private class_1802() {
	}

	/** The items of one kind in each dye colour the mod uses (Mojang names the set, e.g. Items.BANNER.red()). */
	public record ColorSet(class_1792 red, class_1792 orange, class_1792 green, class_1792 blue, class_1792 purple) {
	}

	private static class_1792.class_1793 food(int nutrition, float saturation) {
		return new class_1792.class_1793().method_19265(new class_4174(nutrition, saturation));
	}

	private static class_1792 item(String id, class_1792.class_1793 settings) {
		return register(id, new class_1792(settings.method_63686(key(id))));
	}

	/** A block item when the block is registered, otherwise a plain item under the same id. */
	private static class_1792 block(String id, String blockId, class_1792.class_1793 settings) {
		class_2248 block = class_7923.field_41175.method_63535(class_2960.method_60655("minecraft", blockId));
		settings.method_63686(key(id));
		// The game always makes a block item for these ids; the fallback to a plain item happens
		// only in this stub.
		return register(id, block != null ? new class_1747(block, settings) : new class_1792(settings));
	}

	private static class_5321<class_1792> key(String id) {
		return class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("minecraft", id));
	}

	private static class_1792 register(String id, class_1792 item) {
		return class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("minecraft", id), item);
	}
}
