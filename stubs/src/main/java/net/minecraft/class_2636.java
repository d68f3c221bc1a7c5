// Stand-in for Minecraft's MobSpawnerBlockEntity: a spawner block's entity, which keeps the type of mob it spawns.
package net.minecraft;

public class class_2636 extends class_2586 {
	private class_1299<?> entityType;

	public class_2636(class_2338 pos, class_2680 state) {
		super(class_2591.field_11889, pos, state);
	}

	public void method_46408(class_1299<?> type, class_5819 random) {
		this.entityType = type;
		method_5431();
	}

	@Override
	protected void method_11014(class_11368 view) {
		entityType = view.method_71441("entity").map(id -> class_7923.field_41177.method_63535(class_2960.method_60654(id))).orElse(null);
	}

	@Override
	protected void method_11007(class_11372 view) {
		if (entityType != null) {
			view.method_71469("entity", String.valueOf(class_7923.field_41177.method_10221(entityType)));
		}
	}
}
