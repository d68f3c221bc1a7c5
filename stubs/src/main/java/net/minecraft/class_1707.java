// Stand-in for Minecraft's GenericContainerScreenHandler (Mojang: ChestMenu): a menu of rows of nine slots over an inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
	private final class_1263 inventory;

	public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
		super(type, syncId);
		this.inventory = inventory;
	}

	public class_1263 method_7629() {
		return inventory;
	}
}
