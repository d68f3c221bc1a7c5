// Stand-in for Minecraft's EntityModelLayers: the model layers the renderers here bake.
package net.minecraft;

public final class class_5602 {
	public static final class_5601 field_27576 = layer("pillager");
	public static final class_5601 VILLAGER = layer("villager");
	public static final class_5601 IRON_GOLEM = layer("iron_golem");

	private class_5602() {
	}

	private static class_5601 layer(String id) {
		return new class_5601(class_2960.method_60655("minecraft", id), "main");
	}
}
