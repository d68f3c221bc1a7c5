/*
 * Implements a sealed variant of the caravan crate. Using it on the server only shows the player a
 * sealed message, so its inventory cannot be opened by hand. Breaking it spills the stored items,
 * fails any quest linked to the crate's contract, and clears the inventory before the parent's
 * break handling runs.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

final class SupplyCrateBlock extends CaravanCrateBlock {
    /**
     * Built from the package-private constructor, so this codec can recreate the block from
     * settings alone.
     */
    public static final MapCodec<SupplyCrateBlock> CODEC = class_4970.method_54094(SupplyCrateBlock::new);

    SupplyCrateBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // The message is sent only on the server side; the same interaction result is returned on
        // both sides.
        if (!world.method_8608()) {
            Mc26Compat.playerDisplayClientMessage(player, class_2561.method_43471("message.invillagers.supply_crate_sealed"), true);
        }
        return class_1269.field_5812;
    }

    @Override
    public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        // Contents are dropped only on the server and only when the block entity at pos is a
        // PortableCrateBlockEntity; otherwise the parent handling runs alone.
        if (!world.method_8608() && world.method_8321(pos) instanceof PortableCrateBlockEntity crate) {
            for (int slot = 0; slot < crate.method_5439(); slot++) {
                class_1799 stack = crate.method_5438(slot);
                if (!stack.method_7960()) {
                    class_2248.method_9577(world, pos, stack.method_7972());
                }
            }
            // An empty contract id means no quest is tied to this crate, so breaking it fails
            // nothing.
            if (world instanceof class_3218 serverWorld && !crate.linkedContractId().isEmpty()) {
                VillageBridgeQuestSystem.failQuestFromCrate(serverWorld, crate.linkedContractId(), "supply_crate_broken");
            }
            // Contents are cleared after being dropped so they cannot drop a second time when the
            // block entity is removed. The crate item itself drops once, through dropCratePayload
            // in super, and only when the player is not in creative mode.
            crate.method_5448();
        }
        return super.method_9576(world, pos, state, player);
    }

    @Override
    protected void dropCratePayload(class_1937 world, class_2338 pos) {
        class_2248.method_9577(world, pos, new class_1799(method_8389()));
    }
}
