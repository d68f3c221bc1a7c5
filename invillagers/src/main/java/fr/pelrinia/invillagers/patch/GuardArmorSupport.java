/*
 * Keeps a guard's armor slots stocked from a list of inventories. refresh swaps a missing or
 * half-worn piece for a less damaged copy of the same item, or for baseline when the slot is
 * empty. upgrade puts better over a piece whose registry id starts with one of four listed
 * prefixes, or into an empty slot. Both hand off to transfer, which takes a single item out of the
 * first matching inventory slot and equips it. normalize only touches the armor attribute base.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.AbstractVillageGuardEntity;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1304;
import net.minecraft.class_1324;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_5134;
import net.minecraft.class_7923;

public final class GuardArmorSupport {
    private GuardArmorSupport() {
    }

    /**
     * Resets the armor attribute base to 0 only when it is exactly 8.0; a guard without the
     * attribute is skipped.
     */
    public static void normalize(AbstractVillageGuardEntity guard) {
        class_1324 armor = guard.method_5996(class_5134.field_23724);
        if (armor != null && armor.method_6201() == 8.0D) {
            armor.method_6192(0.0D);
        }
    }

    public static void refresh(
            AbstractVillageGuardEntity guard,
            List<class_1263> inventories,
            class_1304 slot,
            class_1792 baseline,
            class_1792 networkBaseline
    ) {
        class_1799 worn = guard.method_6118(slot);
        // Keep a worn piece unless it is damageable and at least half worn out
        boolean keep = !worn.method_7960()
                && (!worn.method_7963() || worn.method_7919() < worn.method_7936() / 2);
        // Example: with max damage 100, integer division gives 50, so damage 49 keeps the piece
        // and damage 50 starts a search; an empty slot always searches.
        if (!keep) {
            // An empty slot asks for baseline; otherwise it asks for the worn item again, which
            // transfer only accepts when the stored copy is less damaged.
            class_1792 preferred = worn.method_7960() ? baseline : worn.method_7909();
            transfer(guard, inventories, slot, preferred, worn);
        }
    }

    public static boolean upgrade(
            AbstractVillageGuardEntity guard,
            List<class_1263> inventories,
            class_1304 slot,
            class_1792 better
    ) {
        class_1799 worn = guard.method_6118(slot);
        if (!worn.method_7960()) {
            // A worn piece whose id starts with none of the four prefixes is never replaced, and
            // upgrade returns false without touching any inventory.
            String worn_id = class_7923.field_41178.method_10221(worn.method_7909()).toString();
            if (!worn_id.startsWith("minecraft:iron_")
                    && !worn_id.startsWith("minecraft:leather_")
                    && !worn_id.startsWith("minecraft:chainmail_")
                    && !worn_id.startsWith("minecraft:golden_")) {
                return false;
            }
        }
        return transfer(guard, inventories, slot, better, class_1799.field_8037);
    }

    private static boolean transfer(
            AbstractVillageGuardEntity guard,
            List<class_1263> inventories,
            class_1304 slot,
            class_1792 preferred,
            class_1799 current
    ) {
        // Scans inventories in list order and slots in index order, taking the first hit. A stored
        // stack qualifies when it is the preferred item and either nothing is worn or its damage
        // is strictly lower than the worn piece's.
        for (class_1263 inventory : inventories) {
            for (int index = 0; index < inventory.method_5439(); index++) {
                class_1799 stored = inventory.method_5438(index);
                if (!stored.method_7960()
                        && stored.method_31574(preferred)
                        && (current.method_7960() || stored.method_7919() < current.method_7919())) {
                    // Copies first and sets the copy to one item, then shrinks the stored stack by
                    // one, so a stack of 3 leaves 2 behind. A stack that runs out is replaced by
                    // the empty stack, and the inventory is marked changed before the guard is
                    // equipped.
                    class_1799 equipped = stored.method_7972();
                    equipped.method_7939(1);
                    stored.method_7934(1);
                    inventory.method_5447(index, stored.method_7960() ? class_1799.field_8037 : stored);
                    inventory.method_5431();
                    guard.method_5673(slot, equipped);
                    return true;
                }
            }
        }
        return false;
    }
}
