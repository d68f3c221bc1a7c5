/*
 * Keeps the iron work tool of adult living miners, lumberjacks and builders from ever wearing out
 * by changing the held stack itself.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;

public final class IronToolProtection {
    private IronToolProtection() {}

    /** Repairs the iron work tool of miners, lumberjacks and builders and makes it unbreakable. */
    public static void protect(Villager villager) {
        if (villager == null || !villager.isAlive() || villager.isBaby()) {
            return;
        }
        var profession = villager.getVillagerData().profession();
        var tool = villager.getMainHandItem();
        // Miners and builders qualify only with an iron pickaxe, and lumberjacks only with an iron
        // axe; builder status is checked on the villager, not the profession.
        boolean protect = (ProfessionCompat.isMiner(profession)
                && tool.is(Items.IRON_PICKAXE))
            || (ProfessionCompat.isLumberjack(profession)
                && tool.is(Items.IRON_AXE))
            || (ProfessionRoutineSystem.isBuilder(villager)
                && tool.is(Items.IRON_PICKAXE));
        if (!protect) {
            return;
        }
        // Damage and the flag are written only when they differ.
        if (tool.getDamageValue() > 0) {
            tool.setDamageValue(0);
        }
        if (!tool.has(DataComponents.UNBREAKABLE)) {
            tool.set(DataComponents.UNBREAKABLE, Unit.INSTANCE);
        }
    }
}
