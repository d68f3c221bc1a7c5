// Stand-in for Minecraft's DataComponentTypes: the item data components the mod reads and writes.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9334 {
	public static final class_9331<class_9279> field_49628 = new class_9331<>("custom_data", class_9279.CODEC);
	public static final class_9331<class_9300> field_49630 = new class_9331<>("unbreakable", Codec.BOOL.xmap(class_9300::new, class_9300::comp_2417));
	public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name", class_9290.TEXT);
	public static final class_9331<class_9290> field_49632 = new class_9331<>("lore", class_9290.TEXT.listOf().xmap(class_9290::new, class_9290::comp_2400));
	/**
	 * With no codec here, enchantments, stored enchantments and food are not saved, unlike
	 * Minecraft, where all three persist.
	 */
	public static final class_9331<class_9304> field_49633 = new class_9331<>("enchantments", null);
	public static final class_9331<class_9304> field_49643 = new class_9331<>("stored_enchantments", null);
	public static final class_9331<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new class_9331<>("enchantment_glint_override", Codec.BOOL);
	public static final class_9331<class_2561> CUSTOM_NAME = field_49631;
	public static final class_9331<class_4174> field_50075 = new class_9331<>("food", null);

	private class_9334() {
	}
}
