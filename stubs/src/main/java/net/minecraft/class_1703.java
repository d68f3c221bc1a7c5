// Stand-in for Minecraft's ScreenHandler (Mojang: AbstractContainerMenu): the server side of an open menu.
package net.minecraft;

public abstract class class_1703 {
	protected class_1703(class_3917<?> type, int syncId) {
	}
}
