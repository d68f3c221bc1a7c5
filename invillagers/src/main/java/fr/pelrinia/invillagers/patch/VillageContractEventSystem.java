/*
 * Every 200 ticks in the world keyed class_1937.field_25179, checks each recorded village with an
 * active event and issues a contract of the matching type when no open one exists. initialize
 * registers the tick handler on the Fabric end-of-world-tick event, and only once. Events whose
 * type has no contract mapping are ignored.
 */
package fr.pelrinia.invillagers.patch;

import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_3218;

final class VillageContractEventSystem {
    /**
     * Ticks between checks; tick runs only when method_8510 is an exact multiple of this.
     */
    private static final long CHECK_INTERVAL = 200L;
    /**
     * Stops a second initialize call from registering the handler again.
     */
    private static boolean initialized;

    private VillageContractEventSystem() {
    }

    static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerTickEvents.END_WORLD_TICK.register(VillageContractEventSystem::tick);
    }

    private static void tick(class_3218 world) {
        if (world.method_27983() != class_1937.field_25179) {
            return;
        }
        if (world.method_8510() % CHECK_INTERVAL != 0L) {
            return;
        }
        VillageEventState eventState = VillageEventState.get(world);
        VillageContractState contractState = VillageContractState.get(world);
        Iterable<VillagePersistentState.VillageRecord> villages = VillagePersistentState.get(world).villages();
        for (VillagePersistentState.VillageRecord village : villages) {
            eventState.active(village.villageId())
                    .ifPresent(event -> ensureContractForEvent(world, contractState, village, event.type()));
        }
    }

    /**
     * An open contract of the same type for the village blocks a new one, so each check adds at
     * most one per village and type. The new record gets a random UUID, the issuer
     * "village_system" and three time values from method_8510, the last set 48,000 ticks later.
     */
    private static void ensureContractForEvent(class_3218 world, VillageContractState contractState,
            VillagePersistentState.VillageRecord village, String eventType) {
        String contractType = contractTypeFor(eventType);
        if (contractType == null) {
            return;
        }
        boolean existing = contractState.findOpenForVillage(village.villageId(), contractType).isPresent();
        if (existing) {
            return;
        }
        contractState.issue(new VillageContractState.ContractRecord(
                UUID.randomUUID().toString(),
                village.villageId().toString(),
                "village_system",
                contractType,
                "issued",
                contractType,
                contractType,
                eventType,
                0,
                world.method_8510(),
                world.method_8510(),
                world.method_8510() + 48_000L
        ));
    }

    /**
     * Maps several event types onto three contract types; any other type gives null, which
     * ensureContractForEvent treats as nothing to do.
     */
    private static String contractTypeFor(String eventType) {
        return switch (eventType) {
            case "threat", "regional_emergency", "route_cut", "outpost_attacked" -> "defense_response";
            case "famine", "material_shortage", "contamination", "fire", "convoy_lost" -> "supply_relief";
            case "succession_crisis" -> "succession_support";
            default -> null;
        };
    }
}
