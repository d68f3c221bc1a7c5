// Stand-in for Minecraft's VillagerEntity: a merchant with villager data (type, profession, level) and a brain.
package net.minecraft;

public class class_1646 extends class_3988 {
	private final class_4095<class_1646> brain = new class_4095<>();
	private class_3850 villagerData;

	public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
		super(type, world);
		this.villagerData = new class_3850(class_3854.PLAINS, class_7923.field_41195.method_46747(class_3852.field_17051), 1);
	}

	public static class_5132.class_5133 method_26955() {
		return class_1308.method_26828().method_26868(class_5134.field_23719, 0.5);
	}

	public class_3850 method_7231() {
		return villagerData;
	}

	public class_3850 getVillagerData() {
		return method_7231();
	}

	public void method_7195(class_3850 data) {
		this.villagerData = data;
	}

	/** Every 100 ticks on the server the brain senses the living entities around and whether a golem is among them; a villager that has seen none lately calls for one. */
	@Override
	public void method_5773() {
		super.method_5773();
		if (method_73183() instanceof class_3218 world && field_6012 % 100 == 0) {
			method_18868().method_18878(class_4140.field_18441, world.method_8390(class_1309.class, method_5829().method_1009(16.0, 16.0, 16.0), entity -> entity != this));
			class_4307.method_20656(this);
			method_20688(world, world.method_8510(), 5);
		}
	}

	private boolean golemSeen(long time) {
		return method_18868().method_18904(class_4140.GOLEM_DETECTED_RECENTLY).filter(seen -> time - seen < 600).isPresent();
	}

	@Override
	protected void method_5652(class_11372 view) {
		super.method_5652(view);
	}

	@Override
	protected void method_5749(class_11368 view) {
		super.method_5749(view);
	}

	@Override
	protected class_1269 method_5992(class_1657 player, class_1268 hand) {
		return super.method_5992(player, hand);
	}

	/** Summons an iron golem beside the villager when it and enough villagers within 10 blocks have seen none lately; each of them has then seen a golem. */
	public void method_20688(class_3218 world, long time, int requiredCount) {
		java.util.List<class_1646> villagers = world.method_8390(class_1646.class, method_5829().method_1009(10.0, 10.0, 10.0), villager -> !villager.golemSeen(time));
		if (golemSeen(time) || villagers.size() < requiredCount) {
			return;
		}
		class_1439 golem = class_1299.field_6147.method_5883(world, class_3730.field_16471);
		if (golem != null) {
			// The golem appears exactly at the villager, unlike Minecraft, which searches nearby
			// for open ground.
			golem.method_5808(method_23317(), method_23318(), method_23321(), 0.0F, 0.0F);
			world.method_8649(golem);
			villagers.forEach(class_4307::method_30233);
		}
	}

	public class_4095<class_1646> method_18868() {
		return brain;
	}

	/** Points of interest hand out no tickets in the stand-in, so there is nothing to release. */
	public void method_19176(class_4140<class_4208> type) {
	}

	/** Offers come only from what is appended to this method (the mod's trade hook); vanilla trade tables are not rebuilt. */
	@Override
	protected void method_7237() {
	}

	/** Killed by a zombie, the villager comes back as a zombie villager with the same data. */
	@Override
	public void method_6078(class_1282 source) {
		super.method_6078(source);
		// Always converts, unlike Minecraft, where the chance depends on difficulty.
		if (source.method_5529() instanceof class_1642 && method_73183() instanceof class_3218 world) {
			class_1641.convert(this, class_1299.field_6054, world, zombie -> zombie.method_7195(villagerData));
		}
	}

	@Override
	public class_1646 method_7225(class_3218 world, class_1296 partner) {
		class_1646 child = class_1299.field_6077.method_5883(world, class_3730.field_16466);
		if (child != null) {
			child.method_7195(child.method_7231().method_16922(villagerData.comp_3520()));
			child.method_7217(true);
		}
		return child;
	}
}
