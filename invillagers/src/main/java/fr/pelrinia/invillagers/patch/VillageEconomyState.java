/*
 * Keeps one record of resource stocks and infrastructure counts per village, saved with the level
 * through CODEC and reached from a world via get(). Records are immutable, so every change builds
 * a new Stocks and store() puts it back into the list and marks the state dirty so it is written
 * out. Villages are keyed by the string form of their UUID, and a village with no entry gets
 * default stocks the first time getOrCreate() is called for it.
 */
package fr.pelrinia.invillagers.patch;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;
import net.minecraft.class_18;
import net.minecraft.class_10741;

final class VillageEconomyState extends class_18 {
    /**
     * A save with no "stocks" key decodes to an empty list; encoding writes a copy of the live
     * list.
     */
    private static final Codec<VillageEconomyState> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            Stocks.CODEC.listOf().optionalFieldOf("stocks", List.of()).forGetter(state -> List.copyOf(state.stocks))
    ).apply(builder, VillageEconomyState::new));

    /**
     * Ties the save id, the empty constructor for a fresh state and CODEC together so get() can
     * load or create the state.
     */
    static final class_10741<VillageEconomyState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_village_economy"),
            VillageEconomyState::new,
            CODEC,
            class_4284.LEVEL
    );

    private final List<Stocks> stocks;

    VillageEconomyState() {
        this(List.of());
    }

    VillageEconomyState(List<Stocks> stocks) {
        // Copied into an ArrayList because the decoded list or List.of() may not accept the adds
        // done by getOrCreate() and store().
        this.stocks = new ArrayList<>(stocks);
    }

    static VillageEconomyState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    Stocks getOrCreate(UUID villageId) {
        // A new village starts with 24 wood, stone and food, 12 iron, 10 defense gear, 10 tools
        // and no trade routes or depots.
        return find(villageId).orElseGet(() -> {
            Stocks created = new Stocks(villageId.toString(), 24, 24, 24, 12, 10, 10, 0, 0);
            this.stocks.add(created);
            setDirty();
            return created;
        });
    }

    Optional<Stocks> find(UUID villageId) {
        // Linear scan comparing against the UUID's string form, since that is how ids are stored;
        // the first match wins.
        return this.stocks.stream().filter(entry -> entry.villageId().equals(villageId.toString())).findFirst();
    }

    /**
     * Deltas may be negative; each resulting total is clamped, e.g. 24 wood with a delta of -30
     * becomes 0.
     */
    Stocks adjust(UUID villageId, int wood, int stone, int food, int iron, int defenseGear, int tools) {
        Stocks current = getOrCreate(villageId);
        Stocks updated = current.withDelta(wood, stone, food, iron, defenseGear, tools);
        store(updated);
        return updated;
    }

    Stocks updateInfrastructure(UUID villageId, int tradeRoutes, int depots) {
        Stocks current = getOrCreate(villageId);
        Stocks updated = current.withInfrastructure(tradeRoutes, depots);
        store(updated);
        return updated;
    }

    /**
     * Replaces the entry with the same village id in place, or appends if none exists; both paths
     * mark the state dirty.
     */
    void store(Stocks updated) {
        for (int index = 0; index < this.stocks.size(); index++) {
            if (this.stocks.get(index).villageId().equals(updated.villageId())) {
                this.stocks.set(index, updated);
                setDirty();
                return;
            }
        }
        this.stocks.add(updated);
        setDirty();
    }

    record Stocks(String villageId, int wood, int stone, int food, int iron, int defenseGear, int tools, int tradeRoutes, int depots) {
        /**
         * Only village_id is required when decoding; any missing count decodes as 0.
         */
        static final Codec<Stocks> CODEC = RecordCodecBuilder.create(builder -> builder.group(
                Codec.STRING.fieldOf("village_id").forGetter(Stocks::villageId),
                Codec.INT.optionalFieldOf("wood", 0).forGetter(Stocks::wood),
                Codec.INT.optionalFieldOf("stone", 0).forGetter(Stocks::stone),
                Codec.INT.optionalFieldOf("food", 0).forGetter(Stocks::food),
                Codec.INT.optionalFieldOf("iron", 0).forGetter(Stocks::iron),
                Codec.INT.optionalFieldOf("defense_gear", 0).forGetter(Stocks::defenseGear),
                Codec.INT.optionalFieldOf("tools", 0).forGetter(Stocks::tools),
                Codec.INT.optionalFieldOf("trade_routes", 0).forGetter(Stocks::tradeRoutes),
                Codec.INT.optionalFieldOf("depots", 0).forGetter(Stocks::depots)
        ).apply(builder, Stocks::new));

        Stocks withDelta(int wood, int stone, int food, int iron, int defenseGear, int tools) {
            return new Stocks(
                    this.villageId,
                    clamp(this.wood + wood),
                    clamp(this.stone + stone),
                    clamp(this.food + food),
                    clamp(this.iron + iron),
                    clamp(this.defenseGear + defenseGear),
                    clamp(this.tools + tools),
                    this.tradeRoutes,
                    this.depots
            );
        }

        Stocks withInfrastructure(int tradeRoutes, int depots) {
            // Negative counts are raised to 0, but unlike withDelta there is no upper cap.
            return new Stocks(this.villageId, this.wood, this.stone, this.food, this.iron, this.defenseGear, this.tools, Math.max(0, tradeRoutes), Math.max(0, depots));
        }

        /**
         * Sums only the six resources; trade routes and depots are not counted.
         */
        int totalSupplies() {
            return this.wood + this.stone + this.food + this.iron + this.defenseGear + this.tools;
        }

        /**
         * Keeps a resource within 0 to 999, e.g. 990 plus 20 gives 999.
         */
        private static int clamp(int value) {
            return Math.max(0, Math.min(999, value));
        }
    }
}
