/*
 * Keeps a per-world list of village project records and advances them over time. syncActiveProject
 * looks up the record matching a village's id and active project type. If there is none, it builds
 * one from a fixed per-type profile. It then adds progress computed from the village's stats and
 * the elapsed time, and writes the result back through store. The list round-trips through CODEC
 * under the key "projects", with records identified by their string project id and their village
 * id as a string.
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

final class VillageProjectState extends class_18 {
    /**
     * A missing "projects" key decodes to an empty list, and the getter gives the codec an
     * immutable copy instead of the live working list.
     */
    private static final Codec<VillageProjectState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.list(ProjectRecord.CODEC).optionalFieldOf("projects", List.of()).forGetter(state -> List.copyOf(((VillageProjectState) state).projects))
    ).apply(instance, VillageProjectState::new));

    static final class_10741<VillageProjectState> TYPE = new class_10741<>(
            class_2960.parse("invillagers_village_projects"),
            VillageProjectState::new,
            CODEC,
            class_4284.LEVEL
    );

    /**
     * Working list that store edits in place; records are matched against village UUIDs by their
     * string form.
     */
    private final List<ProjectRecord> projects;

    VillageProjectState() {
        this(List.of());
    }

    VillageProjectState(List<ProjectRecord> projects) {
        // Copies into a fresh ArrayList because the given list may be immutable, as the List.of()
        // from the no-argument constructor is, and store must set and append.
        this.projects = new ArrayList<>(projects);
    }

    static VillageProjectState get(class_3218 world) {
        return world.method_17983().method_17924(TYPE);
    }

    /**
     * The match ignores state, so a completed record of the active type is found again and
     * returned unchanged. A new record is created only when the village has no record of that type
     * at all.
     */
    ProjectRecord syncActiveProject(class_3218 world, VillagePersistentState.VillageRecord village, long elapsed) {
        Optional<ProjectRecord> existing = projects.stream()
                .filter(candidate -> candidate.villageId().equals(village.villageId().toString()) && candidate.type().equals(village.activeProject()))
                .findFirst();
        // Only a new record reads the game clock for its timestamps; later updates move
        // lastUpdatedAt forward by elapsed instead.
        ProjectRecord project = existing.orElseGet(() -> createProject(village, world.getGameTime()));
        ProjectRecord progressed = progressProject(village, project, elapsed);
        // Runs even when progressProject returned the record unchanged, so every call ends in
        // setDirty.
        store(progressed);
        return progressed;
    }

    /**
     * First record for the village in any state other than "completed"; its type is not compared
     * with the village's current active project.
     */
    Optional<ProjectRecord> findActive(UUID villageId) {
        return projects.stream()
                .filter(project -> project.villageId().equals(villageId.toString()) && !"completed".equals(project.state()))
                .findFirst();
    }

    /**
     * Returns the village's record of the given type, completed or not: the same record that
     * syncActiveProject matches and advances.
     */
    Optional<ProjectRecord> findCurrent(UUID villageId, String type) {
        return projects.stream()
                .filter(project -> project.villageId().equals(villageId.toString()) && project.type().equals(type))
                .findFirst();
    }

    private void store(ProjectRecord updated) {
        // Replaces the first record with the same projectId, otherwise appends; ids come from
        // UUID.randomUUID in createProject, so a freshly created project is appended.
        for (int index = 0; index < projects.size(); index++) {
            if (projects.get(index).projectId().equals(updated.projectId())) {
                projects.set(index, updated);
                setDirty();
                return;
            }
        }
        projects.add(updated);
        setDirty();
    }

    private static ProjectRecord createProject(VillagePersistentState.VillageRecord village, long now) {
        ProjectProfile profile = ProjectProfile.forType(village.activeProject());
        // Progress starts at 0 with state "active" and visual state "planned"; the other figures
        // come from the profile for the active type, so an unknown type gets the default profile.
        return new ProjectRecord(
                UUID.randomUUID().toString(),
                village.villageId().toString(),
                village.activeProject(),
                profile.priority(),
                profile.cost(),
                0,
                "active",
                profile.resourceKey(),
                profile.requiredAmount(),
                profile.estimatedTicks(),
                profile.dependency(),
                profile.finalEffect(),
                "planned",
                now,
                now
        );
    }

    private static ProjectRecord progressProject(VillagePersistentState.VillageRecord village, ProjectRecord project, long elapsed) {
        // Completed records are returned as-is, with no progress added and lastUpdatedAt
        // unchanged.
        if ("completed".equals(project.state())) {
            return project;
        }
        // Each term has a floor, so speed is at least 2 here: elapsed 400 gives 2, 2 artisans give
        // 2, 6 guards give 2, reputation 50 gives 2, for 8. A builder leader raises that to 11.
        int speed = Math.max(1, (int) (elapsed / 200L)) + Math.max(1, village.artisans()) + Math.max(0, village.guards() / 3) + Math.max(0, village.reputation() / 25);
        if (village.leaderTypeEnum() == VillageLeaderType.BUILDER) {
            speed += 3;
        }
        // Low reserves or morale cost 3 points but never take speed below 1, so an unfinished
        // project always gains at least 1 point per call.
        if (village.reserves() < 20 || village.morale() < 20) {
            speed = Math.max(1, speed - 3);
        }
        // Progress is capped at 100, so an overshoot such as 95 + 11 lands on exactly 100.
        int progress = Math.min(100, project.progress() + speed);
        String state = progress >= 100 ? "completed" : "active";
        // Bands from the capped value: 38 gives "foundation", 70 gives "superstructure", 100 gives
        // "apply_ready" together with state "completed".
        String visualState = progress >= 100 ? "apply_ready" : progress >= 70 ? "superstructure" : progress >= 35 ? "foundation" : "planned";
        return new ProjectRecord(project.projectId(), project.villageId(), project.type(), project.priority(), project.cost(), progress, state, project.resourceKey(), project.requiredAmount(), project.estimatedTicks(), project.dependency(), project.finalEffect(), visualState, project.startedAt(), project.lastUpdatedAt() + elapsed);
    }

    record ProjectRecord(
            String projectId,
            String villageId,
            String type,
            int priority,
            int cost,
            int progress,
            String state,
            String resourceKey,
            int requiredAmount,
            long estimatedTicks,
            String dependency,
            String finalEffect,
            String visualState,
            long startedAt,
            long lastUpdatedAt
    ) {
        /**
         * Only project_id, village_id and type are required. The defaults for missing fields, such
         * as state "planned" and priority 1, differ from what createProject writes.
         */
        static final Codec<ProjectRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("project_id").forGetter(ProjectRecord::projectId),
                Codec.STRING.fieldOf("village_id").forGetter(ProjectRecord::villageId),
                Codec.STRING.fieldOf("type").forGetter(ProjectRecord::type),
                Codec.INT.optionalFieldOf("priority", 1).forGetter(ProjectRecord::priority),
                Codec.INT.optionalFieldOf("cost", 0).forGetter(ProjectRecord::cost),
                Codec.INT.optionalFieldOf("progress", 0).forGetter(ProjectRecord::progress),
                Codec.STRING.optionalFieldOf("state", "planned").forGetter(ProjectRecord::state),
                Codec.STRING.optionalFieldOf("resource_key", "general").forGetter(ProjectRecord::resourceKey),
                Codec.INT.optionalFieldOf("required_amount", 0).forGetter(ProjectRecord::requiredAmount),
                Codec.LONG.optionalFieldOf("estimated_ticks", 0L).forGetter(ProjectRecord::estimatedTicks),
                Codec.STRING.optionalFieldOf("dependency", "none").forGetter(ProjectRecord::dependency),
                Codec.STRING.optionalFieldOf("final_effect", "none").forGetter(ProjectRecord::finalEffect),
                Codec.STRING.optionalFieldOf("visual_state", "planned").forGetter(ProjectRecord::visualState),
                Codec.LONG.optionalFieldOf("started_at", 0L).forGetter(ProjectRecord::startedAt),
                Codec.LONG.optionalFieldOf("last_updated_at", 0L).forGetter(ProjectRecord::lastUpdatedAt)
        ).apply(instance, ProjectRecord::new));
    }

    private record ProjectProfile(
            int priority,
            int cost,
            String resourceKey,
            int requiredAmount,
            long estimatedTicks,
            String dependency,
            String finalEffect
    ) {
        static ProjectProfile forType(String type) {
            // Each known type maps to fixed figures and anything else falls to the default branch;
            // dependency holds another type name or "none" and is copied into the new record as
            // given.
            return switch (type) {
                case "recruit_militia" -> new ProjectProfile(4, 24, "defense_gear", 12, 16000L, "none", "guard_growth");
                case "raise_watchtower" -> new ProjectProfile(4, 36, "wood", 24, 20000L, "repair_gate", "watchtower_built");
                case "restock_reserves" -> new ProjectProfile(4, 20, "food", 24, 14000L, "none", "reserve_boost");
                case "restore_public_trust" -> new ProjectProfile(5, 28, "food", 20, 18000L, "none", "morale_boost");
                case "escort_convoy" -> new ProjectProfile(4, 20, "food", 10, 11000L, "none", "convoy_restored");
                case "expand_depot" -> new ProjectProfile(3, 24, "wood", 18, 14000L, "restock_reserves", "depot_expanded");
                case "secure_trade_route" -> new ProjectProfile(4, 26, "tools", 14, 15000L, "none", "route_secured");
                case "repair_gate" -> new ProjectProfile(3, 18, "wood", 16, 12000L, "none", "gate_repaired");
                case "establish_outpost" -> new ProjectProfile(5, 42, "stone", 28, 22000L, "repair_gate", "outpost_founded");
                case "maintain_routes" -> new ProjectProfile(2, 22, "tools", 10, 10000L, "none", "route_stability");
                case "reinforce_defenses" -> new ProjectProfile(5, 40, "stone", 32, 24000L, "none", "defense_boost");
                case "expand_housing_template" -> new ProjectProfile(4, 34, "wood", 26, 20000L, "expand_depot", "housing_template_built");
                case "build_manor_template" -> new ProjectProfile(5, 54, "stone", 40, 30000L, "reinforce_defenses", "manor_template_built");
                case "build_ancient_district_template" -> new ProjectProfile(5, 58, "stone", 44, 32000L, "establish_outpost", "ancient_template_built");
                default -> new ProjectProfile(2, 16, "general", 12, 10000L, "none", "village_progress");
            };
        }
    }
}
