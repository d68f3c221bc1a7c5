/*
 * A crate block whose block entity is a PortableCrateBlockEntity: on the server, using it opens a
 * menu built by the crate and titled with its display name. When placed, the crate loads its
 * contents from the item stack via applyFromStack; in method_9576, if method_68878 is false for
 * the player, it drops itself as a single stack from toDroppedStack.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_747;

class CaravanCrateBlock extends class_2237 implements class_2343 {
    /**
     * Built by method_54094 from the constructor and returned by method_53969.
     */
    public static final MapCodec<CaravanCrateBlock> CODEC = method_54094(CaravanCrateBlock::new);

    CaravanCrateBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new PortableCrateBlockEntity(pos, state);
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // On the client it returns field_5812 without opening anything; the menu opens on the
        // server.
        if (world.method_8608()) {
            return class_1269.field_5812;
        }

        class_2586 blockEntity = world.method_8321(pos);
        // If the position holds no PortableCrateBlockEntity, field_5811 is returned.
        if (!(blockEntity instanceof PortableCrateBlockEntity crate)) {
            return class_1269.field_5811;
        }

        // The factory delegates menu creation to the crate and takes its title from
        // crate.displayName().
        class_747 factory = new class_747(
                (syncId, inventory, user) -> crate.createMenu(syncId, inventory, user),
                crate.displayName()
        );
        player.method_17355(factory);
        return class_1269.field_21466;
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) {
        // The super call runs first, so the block entity already exists when the stack's data is
        // applied.
        super.method_9567(world, pos, state, placer, itemStack);
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity instanceof PortableCrateBlockEntity crate) {
            crate.applyFromStack(itemStack, world.method_30349());
        }
    }

    @Override
    public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        // The payload is dropped before the super call, while the block entity can still be read.
        if (!world.method_8608() && !player.method_68878()) {
            dropCratePayload(world, pos);
        }
        return super.method_9576(world, pos, state, player);
    }

    protected void dropCratePayload(class_1937 world, class_2338 pos) {
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity instanceof PortableCrateBlockEntity crate) {
            class_2248.method_9577(world, pos, crate.toDroppedStack(world.method_30349()));
        }
    }
}
