/*
 * Stores, for each village string, the game time of its next storekeeper delivery, saved with the
 * world through CODEC under a single deliveries field. get returns the instance that
 * world.method_17983 holds for TYPE, creating an empty one when none is stored. takeDelivery both
 * checks and advances the schedule, calling method_80 after every change to the list.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10741;
import net.minecraft.class_18;
import net.minecraft.class_3218;

final class VillageSupplyState extends class_18 {
    /**
     * Ticks between two deliveries to the same village.
     */
    static final long INTERVAL = 6000L;
    private static final Codec<VillageSupplyState> CODEC = Delivery.CODEC.listOf().fieldOf("deliveries").codec()
            .xmap(VillageSupplyState::new, state -> state.deliveries);
    private static final class_10741<VillageSupplyState> TYPE = new class_10741(
            "invillagers_storekeeper_deliveries",
            () -> new VillageSupplyState(List.of()),
            CODEC,
            null
    );

    private final List<Delivery> deliveries;

    VillageSupplyState(List<Delivery> deliveries) {
        this.deliveries = new ArrayList<>(deliveries);
    }

    static VillageSupplyState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * Returns true only for a known village whose nextTick has been reached, and then moves
     * nextTick to now + INTERVAL. With nextTick 12000, now 11999 returns false with no change,
     * while now 12000 returns true and stores 18000.
     */
    boolean takeDelivery(String village, long now) {
        for (int i = 0; i < deliveries.size(); i++) {
            Delivery delivery = deliveries.get(i);
            if (!delivery.village().equals(village)) {
                continue;
            }
            if (now < delivery.nextTick()) {
                return false;
            }
            deliveries.set(i, new Delivery(village, now + INTERVAL));
            method_80();
            return true;
        }
        // A village seen for the first time only gets its first delivery scheduled.
        deliveries.add(new Delivery(village, now + INTERVAL));
        method_80();
        return false;
    }

    record Delivery(String village, long nextTick) {
        static final Codec<Delivery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("village").forGetter(Delivery::village),
                Codec.LONG.fieldOf("next_tick").forGetter(Delivery::nextTick)
        ).apply(instance, Delivery::new));
    }
}
