// Stand-in for Minecraft's ZombieVillagerEntity: a zombie that keeps villager data and is cured by a golden apple while weakened.
package net.minecraft;

import java.util.UUID;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public class class_1641 extends class_1642 {
	private class_3850 villagerData = new class_3850(class_3854.PLAINS, class_7923.field_41195.method_46747(class_3852.field_17051), 1);
	private UUID field_7421;
	private int conversionTimer = -1;

	public class_1641(class_1299<? extends class_1641> type, class_1937 world) {
		super(type, world);
	}

	public class_3850 method_7231() {
		return villagerData;
	}

	public void method_7195(class_3850 data) {
		this.villagerData = data;
	}

	/** A golden apple given while weakened starts the cure, which ends 3600 ticks later. */
	@Override
	protected class_1269 method_5992(class_1657 player, class_1268 hand) {
		class_1799 stack = player.method_5998(hand);
		if (conversionTimer < 0 && stack.method_31574(class_1802.field_8463) && method_6112(class_1294.field_5911) != null) {
			stack.method_7934(1);
			field_7421 = player.method_5667();
			// Minecraft picks 3600 to 6000 ticks at random; here the cure always takes exactly
			// 3600.
			conversionTimer = 3600;
			return class_1269.field_5812;
		}
		return super.method_5992(player, hand);
	}

	@Override
	public void method_5773() {
		super.method_5773();
		if (conversionTimer > 0 && --conversionTimer == 0 && method_73183() instanceof class_3218 world) {
			convert(this, class_1299.field_6077, world, villager -> villager.method_7195(villagerData));
		}
	}

	/** Replaces the mob by a new one of the type at the same place, keeping its name and what setup copies, and fires the conversion event. */
	static <T extends class_1308> void convert(class_1308 from, class_1299<T> type, class_3218 world, Consumer<T> setup) {
		T to = type.method_5883(world, class_3730.field_16468);
		to.method_5808(from.method_23317(), from.method_23318(), from.method_23321(), from.method_36454(), from.method_36455());
		if (from.method_16914()) {
			to.method_5665(from.method_5797());
			to.method_5880(from.method_5807());
		}
		setup.accept(to);
		from.method_31472();
		world.method_8649(to);
		ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(from, to, null);
	}
}
