/*
 * Remembers where a lumberjack felled logs and later plants the sapling whose id is derived from
 * the log's id. harvested appends a TreeSite to the villager's memory with an expiry 24000 after
 * level.method_75260(). tick drops expired sites and picks up nearby items matching a needed
 * sapling. It then plants at the first usable site, or navigates there first through navigatePlan.
 * When no needed sapling is carried, it takes one from an owned resource storage, again walking
 * there first.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2473;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7115;
import net.minecraft.class_7923;

/** Lumberjack replanting: remembers where this villager felled logs and plants the matching sapling there. */
public final class BrainForestry {
    private BrainForestry() {
    }

    /**
     * Swaps the trailing _log for _sapling, so birch_log gives birch_sapling; stripped and non-log
     * blocks are ignored. mangrove_sapling resolves through item field_37508 and is stored as
     * mangrove_propagule.
     */
    static void harvested(class_1646 villager, class_2338 position, class_2680 state) {
        if (!(villager.method_73183() instanceof class_3218 level)) return;
        String id = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
        if (!id.endsWith("_log") || id.startsWith("stripped_")) return;
        String sapling = id.substring(0, id.length() - 4) + "_sapling";
        var saplingBlock = class_2248.method_9503(sapling.equals("mangrove_sapling")
            ? class_1802.field_37508
            : class_7923.field_41178.method_63535(class_2960.method_60656(sapling)));
        // Gives up unless the block is a class_2473 or class_7115 and its default state passes
        // method_26184 at the felled position.
        if (!(saplingBlock instanceof class_2473)
            && !(saplingBlock instanceof class_7115)
            || !saplingBlock.method_9564().method_26184(level, position)) return;
        BrainCore.Memory memory = BrainMemoryStore.get(level).of(villager.method_5667());
        // A site at the same packed position is replaced, which refreshes its expiry. The list is
        // then trimmed to the 16 newest entries by dropping from the front.
        memory.replants.removeIf(site -> site.position == position.method_10063());
        memory.replants.add(new BrainCore.TreeSite(position.method_10063(),
            sapling.equals("mangrove_sapling") ? "mangrove_propagule" : sapling, level.method_75260() + 24000L));
        while (memory.replants.size() > 16)
            memory.replants.remove(0);
    }

    static boolean tick(BrainIntegration.Agent agent, class_3218 level, long now) {
        if (!(agent.mob instanceof class_1646 villager) || !(villager instanceof VillagerInventoryCarrier carrier)
                || !ProfessionCompat.isLumberjack(villager.method_7231().comp_3521())
                || !level.method_64395().method_76185(class_1928.field_19388)) return false;
        class_1277 inventory = carrier.invillagers$getInventory();
        // Expired sites are removed first; with none left, the tick does nothing more, not even
        // pickups.
        agent.memory.replants.removeIf(site -> site.expires <= now);
        if (agent.memory.replants.isEmpty()) return false;
        // Picks up item entities within 2 of the villager's box that pass method_5805, fail
        // method_6977, match some site's sapling id and pass method_6057. An entity is removed
        // only when everything fitted; otherwise it keeps the remainder.
        for (class_1542 item : level.method_8390(class_1542.class, villager.method_5829().method_1014(2.0),
            candidate -> candidate.method_5805() && !candidate.method_6977())) {
            class_1799 stack = item.method_6983();
            String id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
            if (agent.memory.replants.stream().noneMatch(site -> site.sapling.equals(id))
                    || !villager.method_6057(item)) continue;
            class_1799 leftover = VillagerLogistics.insertIntoInventory(inventory, stack.method_7972());
            if (leftover.method_7960()) item.method_31472();
            else item.method_6979(leftover);
            inventory.method_5431();
        }
        // Iterates over a copy because sites are removed inside the loop. Sites failing
        // method_22340, blocked in memory, reserved by construction or not resourceSafe are
        // skipped but kept. A site whose block no longer passes method_26215 is dropped for good.
        for (BrainCore.TreeSite site : new ArrayList<>(agent.memory.replants)) {
            class_2338 position = class_2338.method_10092(site.position);
            if (!level.method_22340(position) || agent.memory.blocked(site.position, now)
                    || VillageConstructionSystem.isReserved(level, position) || !Work0311.resourceSafe(level, position)) continue;
            if (!level.method_8320(position).method_26215()) { agent.memory.replants.remove(site); continue; }
            // The first carried stack whose id equals the site's sapling is used. If its block
            // cannot be placed there the site is dropped, and if the claim fails the site is kept
            // for later.
            for (int i = 0; i < inventory.method_5439(); i++) {
                class_1799 stack = inventory.method_5438(i);
                if (stack.method_7960() || !class_7923.field_41178.method_10221(stack.method_7909()).method_12832().equals(site.sapling)) continue;
                var saplingBlock = class_2248.method_9503(stack.method_7909());
                class_2680 saplingState = saplingBlock.method_9564();
                if (!saplingState.method_26184(level, position)) { agent.memory.replants.remove(site); break; }
                if (!BrainIntegration.claim(agent, site.position, now)) break;
                // When too far, a PROFESSION task tagged replant is started and the tick returns
                // the navigation result.
                if (!BrainCampaign.near(villager, position)) {
                    BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(BrainCore.Goal.PROFESSION, site.position, now));
                    agent.memory.current.origin = "replant";
                    return BrainIntegration.navigatePlan(agent, level, position, now);
                }
                // A successful placement uses one sapling, removes the site, records success and
                // completes a current replant task.
                if (level.method_8652(position, saplingState, 3)) {
                    stack.method_7934(1);
                    inventory.method_5431();
                    agent.memory.replants.remove(site);
                    agent.memory.success(site.position, now);
                    if (agent.memory.current != null && agent.memory.current.origin.equals("replant"))
                        BrainCore.TaskManager.complete(agent.memory, now);
                    return true;
                }
            }
        }
        // Only fetch saplings from storage when none of the needed ones are carried.
        Set<String> needed = new HashSet<>();
        for (BrainCore.TreeSite site : agent.memory.replants) needed.add(site.sapling);
        boolean available = false;
        // Every slot is checked against the needed ids, and a single match anywhere ends the tick.
        for (int i = 0; i < inventory.method_5439(); i++)
            if (needed.contains(class_7923.field_41178.method_10221(inventory.method_5438(i).method_7909()).method_12832())) available = true;
        if (available) return false;
        // A location qualifies only if it is RESOURCE_STORAGE, usable, not blocked and owned by
        // the home's faction, and its block entity must be a class_1263.
        for (BrainCore.Location storage : agent.memory.locations) {
            if (storage.kind != BrainCore.Kind.RESOURCE_STORAGE || !storage.usable(now)
                    || agent.memory.blocked(storage.position, now)) continue;
            class_2338 position = class_2338.method_10092(storage.position);
            if (!level.method_22340(position) || !VillageFaction.ownsStorage(level, class_2338.method_10092(agent.memory.home), position)
                    || !(level.method_8321(position) instanceof class_1263 store)) continue;
            for (int i = 0; i < store.method_5439(); i++) {
                class_1799 stack = store.method_5438(i);
                if (stack.method_7960() || !needed.contains(class_7923.field_41178.method_10221(stack.method_7909()).method_12832())) continue;
                // Only one item is requested; if even that cannot fit, the next stack is tried.
                class_1799 one = stack.method_46651(1);
                if (!VillagerLogistics.canInsertAll(List.of(inventory), List.of(one))) continue;
                // When too far, a RESUPPLY task tagged replant begins and nothing is taken this
                // tick.
                if (!BrainCampaign.near(villager, position)) {
                    BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(BrainCore.Goal.RESUPPLY, position.method_10063(), now));
                    agent.memory.current.origin = "replant";
                    return BrainIntegration.navigatePlan(agent, level, position, now);
                }
                // Takes one item out of slot i with method_5434 and marks both containers changed.
                VillagerLogistics.insertIntoInventory(inventory, store.method_5434(i, 1));
                store.method_5431();
                inventory.method_5431();
                return true;
            }
        }
        return false;
    }
}
