/*
 * Fixed-price villager trade builders in which one side of every offer is emeralds. Each getOffer
 * call builds a new offer from the stored fields alone; the level, entity and random arguments are
 * never read.
 */
package fr.pelrinia.invillagers.patch.compat;

import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1935;
import net.minecraft.class_3218;
import net.minecraft.class_5819;
import net.minecraft.class_9306;

public final class OldVillagerTrades {

    private OldVillagerTrades() {
    }

    @FunctionalInterface
    public interface ItemListing {
        class_1914 getOffer(class_3218 level, class_1297 entity, class_5819 random);
    }

    /**
     * Villager pays one emerald for count of the given item.
     */
    public static final class EmeraldForItems implements ItemListing {
        private final class_1935 item;
        private final int count;
        private final int maxUses;
        private final int xp;

        public EmeraldForItems(class_1935 item, int count, int maxUses, int xp) {
            this.item = item;
            this.count = count;
            this.maxUses = maxUses;
            this.xp = xp;
        }

        @Override
        public class_1914 getOffer(class_3218 level, class_1297 entity, class_5819 random) {
            // Arguments: the item the player gives, the item received, the use limit, the
            // experience gained and a fixed 0.05 price multiplier.
            return new class_1914(
                    new class_9306(item, count),
                    new class_1799(class_1802.field_8687),
                    maxUses,
                    xp,
                    0.05f
            );
        }
    }

    /**
     * Villager sells count of the item for emeraldCost emeralds.
     */
    public static final class ItemsForEmeralds implements ItemListing {
        private final class_1792 item;
        private final int emeraldCost;
        private final int count;
        private final int maxUses;
        private final int xp;

        public ItemsForEmeralds(class_1792 item, int emeraldCost, int count, int maxUses, int xp) {
            this.item = item;
            this.emeraldCost = emeraldCost;
            this.count = count;
            this.maxUses = maxUses;
            this.xp = xp;
        }

        @Override
        public class_1914 getOffer(class_3218 level, class_1297 entity, class_5819 random) {
            // Same argument order as EmeraldForItems, with emeralds now on the buying side.
            return new class_1914(
                    new class_9306(class_1802.field_8687, emeraldCost),
                    new class_1799(item, count),
                    maxUses,
                    xp,
                    0.05f
            );
        }
    }
}
