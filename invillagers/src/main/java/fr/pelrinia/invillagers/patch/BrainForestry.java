/*
 * Keeps a per-villager list of tree sites to replant and drives a lumberjack villager to fill
 * them. harvested records a felled log's position in the villager's memory from BrainMemoryStore,
 * with the matching sapling name and a one-day expiry. tick reads that memory through the agent.
 * It gathers nearby dropped saplings, then plants at a usable site, walking there first if needed.
 * Failing that, it fetches a wanted sapling from an owned resource storage. tick returns true
 * after planting or taking a sapling, the navigation result when it sets off, and false otherwise.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.ai.BrainCore;
import fr.pelrinia.invillagers.inventory.VillagerInventoryCarrier;
import fr.pelrinia.invillagers.logic.VillagerLogistics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_7923;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_7115;
import net.minecraft.class_2473;
import net.minecraft.class_2680;
import net.minecraft.class_1928;

public final class BrainForestry {
    private BrainForestry() {}
    static void harvested(class_1646 villager, class_2338 position, class_2680 state) {
        if (!(villager.level() instanceof class_3218 level)) return;
        String id = class_7923.BLOCK.getKey(state.getBlock()).getPath();
        // Only ids ending in _log count, and stripped logs are excluded.
        if (!id.endsWith("_log") || id.startsWith("stripped_")) return;
        // The sapling name is derived from the log id, e.g. oak_log loses its four-character
        // suffix to give oak, then becomes oak_sapling.
        String saplingName = id.substring(0, id.length() - 4) + "_sapling";
        // Mangrove is the one case whose replant item is not named with _sapling, so the propagule
        // item is used instead.
        class_2248 sapling = class_2248.byItem(saplingName.equals("mangrove_sapling") ? class_1802.MANGROVE_PROPAGULE : class_7923.ITEM.getValue(class_2960.withDefaultNamespace(saplingName)));
        // A derived item whose block is neither of the two accepted plant types ends the recording
        // here.
        if (!(sapling instanceof class_2473) && !(sapling instanceof class_7115)) return;
        // The sapling must be able to stand at the log's own position given the ground as it is
        // now.
        if (!sapling.defaultBlockState().canSurvive(level, position)) return;
        BrainCore.Memory memory = BrainMemoryStore.get(level).of(villager.getUUID());
        // An older entry for the same position is replaced, so each spot is listed once with the
        // newest expiry.
        memory.replants.removeIf(site -> site.position == position.asLong());
        // The stored name is the item path later compared with carried and chest items, hence the
        // propagule rename; expiry is 24000 ticks after the current game time.
        memory.replants.add(new BrainCore.TreeSite(position.asLong(), saplingName.equals("mangrove_sapling") ? "mangrove_propagule" : saplingName, level.getGameTime() + 24_000L));
        while (memory.replants.size() > 16) memory.replants.remove(0);
    }
    static boolean tick(BrainIntegration.Agent agent, class_3218 level, long time) {
        if (!(agent.mob instanceof class_1646 villager) || !(villager instanceof VillagerInventoryCarrier carrier)) return false;
        // Only lumberjacks act, and only while mob griefing is enabled.
        if (!ProfessionCompat.isLumberjack(villager.getVillagerData().profession()) || !level.getGameRules().get(class_1928.MOB_GRIEFING)) return false;
        class_1277 inventory = carrier.invillagers$getInventory();
        // Expired sites are purged before anything else; with none left the method gives up at
        // once.
        agent.memory.replants.removeIf(site -> site.expires <= time);
        if (agent.memory.replants.isEmpty()) return false;
        // Pick up nearby dropped saplings that are wanted for replanting
        for (class_1542 item : level.getEntitiesOfClass(class_1542.class, villager.getBoundingBox().inflate(2.0D), entity -> entity.isAlive() && !entity.hasPickUpDelay())) {
            class_1799 stack = item.getItem();
            String name = class_7923.ITEM.getKey(stack.getItem()).getPath();
            // Only items matching a wanted sapling name and in line of sight are taken; whatever
            // does not fit stays on the ground as a smaller stack.
            if (agent.memory.replants.stream().noneMatch(site -> site.sapling.equals(name)) || !villager.hasLineOfSight(item)) continue;
            class_1799 remainder = VillagerLogistics.insertIntoInventory(inventory, stack.copy());
            if (remainder.isEmpty()) item.discard(); else item.setItem(remainder);
            inventory.setChanged();
        }
        // A copy is iterated because sites are removed from the live list inside the loop.
        for (BrainCore.TreeSite site : new ArrayList<>(agent.memory.replants)) {
            class_2338 destination = class_2338.of(site.position);
            // Unloaded, blocked, reserved or unsafe sites are skipped this tick but kept for
            // later.
            if (!level.hasChunkAt(destination) || agent.memory.blocked(site.position, time) || VillageConstructionSystem.isReserved(level, destination) || !Work0311.resourceSafe(level, destination)) continue;
            // An occupied spot can no longer be replanted, so its site is dropped for good.
            if (!level.getBlockState(destination).isAir()) {
                agent.memory.replants.remove(site);
                continue;
            }
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                class_1799 stack = inventory.getItem(slot);
                if (stack.isEmpty() || !class_7923.ITEM.getKey(stack.getItem()).getPath().equals(site.sapling)) continue;
                class_2680 saplingState = class_2248.byItem(stack.getItem()).defaultBlockState();
                if (!saplingState.canSurvive(level, destination)) {
                    agent.memory.replants.remove(site);
                    break;
                }
                // If the site cannot be claimed, the loop leaves this site and tries the next one.
                if (!BrainIntegration.claim(agent, site.position, time)) break;
                // When out of reach, a PROFESSION task tagged replant is started and the villager
                // navigates; planting happens on a later tick once near.
                if (!BrainCampaign.near(villager, destination)) {
                    BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(BrainCore.Goal.PROFESSION, site.position, time));
                    agent.memory.current.origin = "replant";
                    return BrainIntegration.navigatePlan(agent, level, destination, time);
                }
                // Only a successful placement spends the sapling, clears the site and records
                // success. The current task is completed only if it came from this routine.
                if (level.setBlock(destination, saplingState, 3)) {
                    stack.shrink(1);
                    inventory.setChanged();
                    agent.memory.replants.remove(site);
                    agent.memory.success(site.position, time);
                    if (agent.memory.current != null && agent.memory.current.origin.equals("replant")) BrainCore.TaskManager.complete(agent.memory, time);
                    return true;
                }
            }
        }
        Set<String> wanted = new HashSet<>();
        for (BrainCore.TreeSite site : agent.memory.replants) wanted.add(site.sapling);
        boolean ready = false;
        // Carrying any wanted sapling means planting only waits for a site to become usable, so no
        // resupply trip is made.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) if (wanted.contains(class_7923.ITEM.getKey(inventory.getItem(slot).getItem()).getPath())) ready = true;
        if (ready) return false;
        // No wanted sapling carried: fetch one from an owned resource storage
        for (BrainCore.Location location : agent.memory.locations) {
            // Only usable, unblocked resource storages are considered.
            if (location.kind != BrainCore.Kind.RESOURCE_STORAGE || !location.usable(time) || agent.memory.blocked(location.position, time)) continue;
            class_2338 chestPos = class_2338.of(location.position);
            // The storage must be loaded, owned by the faction of the villager's home and hold a
            // container block entity.
            if (!level.hasChunkAt(chestPos) || !VillageFaction.ownsStorage(level, class_2338.of(agent.memory.home), chestPos) || !(level.getBlockEntity(chestPos) instanceof class_1263 chest)) continue;
            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                class_1799 stack = chest.getItem(slot);
                // A stack qualifies only if a single item of it fits in the villager's inventory.
                if (stack.isEmpty() || !wanted.contains(class_7923.ITEM.getKey(stack.getItem()).getPath()) || !VillagerLogistics.canInsertAll(List.of(inventory), List.of(stack.copyWithCount(1)))) continue;
                // When far away, a RESUPPLY task tagged replant is started toward the chest; when
                // close, exactly one sapling is moved per call.
                if (!BrainCampaign.near(villager, chestPos)) {
                    BrainCore.TaskManager.start(agent.memory, new BrainCore.Task(BrainCore.Goal.RESUPPLY, chestPos.asLong(), time));
                    agent.memory.current.origin = "replant";
                    return BrainIntegration.navigatePlan(agent, level, chestPos, time);
                }
                VillagerLogistics.insertIntoInventory(inventory, chest.removeItem(slot, 1));
                chest.setChanged();
                inventory.setChanged();
                return true;
            }
        }
        // No site, sapling or storage could be worked this tick.
        return false;
    }
}
