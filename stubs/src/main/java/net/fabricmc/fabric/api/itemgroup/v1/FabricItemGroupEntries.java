// Stand-in for Fabric API's FabricItemGroupEntries: the stacks a creative tab shows while its entries are built.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

public class FabricItemGroupEntries {
	private final List<class_1799> displayStacks;

	public FabricItemGroupEntries(List<class_1799> displayStacks) {
		this.displayStacks = displayStacks;
	}

	public List<class_1799> getDisplayStacks() {
		return displayStacks;
	}

	public void prepend(class_1935 item) {
		// Only the display stacks get the item here; Fabric also adds it to the search tab.
		displayStacks.addFirst(new class_1799(item));
	}
}
