/*
 * Adds a fixed list of blocks, items and spawn eggs to the "invillagers:main" creative group
 * through Fabric's entry-modification event for that group key. initialize registers the listener
 * once. Each time the group's entries are built, addIfMissing checks every listed value against
 * the stacks already displayed and prepends only those not found.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.registry.ModBlocks;
import fr.pelrinia.invillagers.registry.ModItems;

import java.util.List;

final class PatchCreativeTabSystem {
    private static final net.minecraft.class_5321<net.minecraft.class_1761> MAIN_GROUP_KEY = net.minecraft.class_5321.method_29179(
            net.minecraft.class_7924.field_44688,
            net.minecraft.class_2960.method_60655("invillagers", "main")
    );
    /**
     * Set by the first initialize call, so later calls return before registering another listener.
     */
    private static boolean initialized;

    private PatchCreativeTabSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents.modifyEntriesEvent(MAIN_GROUP_KEY).register(entries -> addIfMissing(
                entries.getDisplayStacks(),
                entries,
                ModBlocks.BUILDER_TABLE,
                PatchBlocks.LUMBERJACK_WORKSTATION,
                PatchBlocks.MINER_WORKSTATION,
                net.minecraft.class_1802.field_8086,
                ModItems.IN_VILLAGER_SPAWN_EGG,
                ModItems.VILLAGE_CHIEF_SPAWN_EGG,
                ModItems.DIAMOND_GOLEM_SPAWN_EGG,
                ModItems.COMPANION_IRON_GOLEM_SPAWN_EGG,
                PatchItems.GOLD_GOLEM_SPAWN_EGG,
                PatchItems.EMERALD_GOLEM_SPAWN_EGG,
                PatchItems.NETHERITE_GOLEM_SPAWN_EGG,
                PatchItems.ZOMBIE_GOLEM_SPAWN_EGG,
                ModItems.VILLAGE_GUARD_SWORDSMAN_SPAWN_EGG,
                ModItems.VILLAGE_GUARD_ARCHER_SPAWN_EGG
        ));
    }

    /**
     * Values are prepended in argument order, so several missing ones end up reversed: with A and
     * B both absent, prepending A then B puts B first, then A, then the existing stacks. A value
     * counts as present when Mc26Compat.itemStackIs matches any displayed stack against
     * value.method_8389().
     */
    private static void addIfMissing(List<net.minecraft.class_1799> displayStacks, net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroupEntries entries, net.minecraft.class_1935... values) {
        for (net.minecraft.class_1935 value : values) {
            if (displayStacks.stream().noneMatch(stack -> Mc26Compat.itemStackIs(stack, value.method_8389()))) {
                entries.prepend(value);
            }
        }
    }
}
