/*
 * Lets any implementing type hand out one class_1277 instance through a single getter.
 */
package fr.pelrinia.invillagers.inventory;

import net.minecraft.class_1277;

public interface VillagerInventoryCarrier {
	class_1277 invillagers$getInventory();
}
