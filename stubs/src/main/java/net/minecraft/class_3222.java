// Stand-in for Minecraft's ServerPlayerEntity (Mojang: ServerPlayer): the player on the server, with its advancements.
package net.minecraft;

public class class_3222 extends class_1657 {
	private final class_2985 advancements = new class_2985();
	public final class_3225 interactionManager = new class_3225(this);

	public class_3222(class_3218 world) {
		super(class_1299.field_6097, world);
	}

	public class_3218 method_51469() {
		return (class_3218) method_73183();
	}

	public class_2985 method_14236() {
		return advancements;
	}

	/** Shows the message in chat, or above the hotbar when overlay is true; the stand-in keeps it in the player's message list. */
	public void method_43502(class_2561 message, boolean overlay) {
		method_7353(message, overlay);
	}
}
