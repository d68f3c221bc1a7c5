// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod names.
package net.minecraft;

/**
 * Only the sounds listed exist here; Minecraft's class declares every vanilla sound.
 */
public final class class_3417 {
	public static final class_3414 field_14633 = new class_3414("entity.arrow.shoot");
	public static final class_3414 field_14840 = new class_3414("entity.villager.no");
	public static final class_3414 field_20675 = new class_3414("entity.villager.work_cartographer");
	public static final class_3414 field_20677 = new class_3414("entity.villager.work_librarian");
	public static final class_3414 field_20678 = new class_3414("entity.villager.work_mason");
	public static final class_3414 field_20680 = new class_3414("entity.villager.work_toolsmith");
	public static final class_3414 field_21077 = new class_3414("entity.iron_golem.repair");

	private class_3417() {
	}
}
