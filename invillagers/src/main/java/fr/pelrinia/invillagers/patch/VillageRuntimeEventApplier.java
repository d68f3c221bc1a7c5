/*
 * Turns a village's stored state into placed blocks and spawned entities around its center. apply
 * renders template projects at once, then queues a snapshot keyed by village, project phase and
 * active event. The queued snapshot draws the current non-template project, then the outpost,
 * route, convoy and influence network, then the active event's markers, all with a Palette chosen
 * by the village's style. Projects draw nothing below 35 progress, a partial layout from 35 and
 * more from 70. Complete outposts go through a queued structure template, after which
 * ensureOutpostCommand tops up a chief and guards near the template's origin.
 */
package fr.pelrinia.invillagers.patch;

import fr.pelrinia.invillagers.entity.PillagerGuardEntity;
import fr.pelrinia.invillagers.entity.VillageChiefEntity;
import fr.pelrinia.invillagers.entity.VillageGuardArcherEntity;
import fr.pelrinia.invillagers.entity.VillageGuardSwordsmanEntity;
import fr.pelrinia.invillagers.registry.ModEntities;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;

final class VillageRuntimeEventApplier {
    private VillageRuntimeEventApplier() {
    }

    /**
     * Entry point for one village. The only direct world change here is for template projects;
     * everything else is deferred to the applySnapshot callback handed to queueInfrastructure.
     */
    static void apply(class_3218 world, VillagePersistentState.VillageRecord village) {
        Optional<VillageProjectState.ProjectRecord> current = VillageProjectState.get(world).findCurrent(village.villageId(), village.activeProject());
        // Project types ending in "_template" are passed straight to
        // VillageTemplateConstructionSystem here, outside the queued snapshot.
        current.filter(project -> project.type().endsWith("_template"))
                .ifPresent(project -> VillageTemplateConstructionSystem.applyProjectTemplate(world, village, project));
        // Phase 0/1/2 follows the 35 and 70 progress thresholds used by the project builders.
        String phase = current.map(project -> project.projectId() + ":" + (project.progress() >= 70 ? 2 : project.progress() >= 35 ? 1 : 0)).orElse("idle");
        // The key joins village id, phase and active event, e.g. village "v1", project "p7" at
        // progress 50 and event "threat" give "v1:runtime:p7:1:threat", and with no project
        // "v1:runtime:idle:threat". So the key changes only when the project crosses 35 or 70, the
        // project changes, or the event changes.
        VillageConstructionSystem.queueInfrastructure(world, village.villageId() + ":runtime:" + phase + ":" + village.activeEvent(), village.center(),
                () -> applySnapshot(world, village));
    }

    /**
     * Runs as the queued callback. It looks the project up again instead of reusing the record
     * found in apply, so it draws from the state current when it runs. Blocks are written in a
     * fixed order: project, then network, then event markers.
     */
    private static void applySnapshot(class_3218 world, VillagePersistentState.VillageRecord village) {
        class_2338 center = village.center();
        boolean invillagerStyle = village.invillagerStyle();
        Palette palette = Palette.forSite(invillagerStyle);
        Optional<VillageProjectState.ProjectRecord> project = VillageProjectState.get(world).findCurrent(village.villageId(), village.activeProject());
        // Template projects are skipped here because apply already routed them to the template
        // system.
        project.filter(record -> !record.type().endsWith("_template"))
                .ifPresent(record -> applyProject(world, village, center, palette, record));
        applyStrategicNetwork(world, village, palette);
        // The event type comes from VillageEventState, not from village.activeEvent(), which only
        // feeds the queue key in apply.
        VillageEventState.get(world).active(village.villageId()).ifPresent(event -> applyEvent(world, center, palette, event.type()));
    }

    private static void applyProject(class_3218 world, VillagePersistentState.VillageRecord village, class_2338 center, Palette palette,
                                     VillageProjectState.ProjectRecord project) {
        // Unknown project types fall through to the empty default and place nothing.
        switch (project.type()) {
            case "reinforce_defenses" -> applyDefenseProject(world, center, palette, project.progress());
            case "repair_gate" -> applyGateRepair(world, center, palette, project.progress());
            case "raise_watchtower" -> applyWatchtowerProject(world, center, palette, project.progress());
            case "restock_reserves" -> applyReserveProject(world, center, palette, project.progress());
            case "restore_public_trust" -> applyTrustProject(world, center, palette, project.progress());
            case "maintain_routes" -> applyRouteProject(world, center, palette, project.progress());
            case "establish_outpost" -> applyOutpostProject(world, village, center, palette, project.progress());
            case "secure_trade_route" -> applySecureRouteProject(world, center, palette, project.progress());
            case "expand_depot" -> applyDepotProject(world, center, palette, project.progress());
            case "escort_convoy" -> applyConvoyProject(world, center, palette, project.progress());
            case "expand_housing_template", "build_manor_template", "build_ancient_district_template" -> VillageTemplateConstructionSystem.applyProjectTemplate(world, village, project);
            default -> {
            }
        }
    }

    private static void applyEvent(class_3218 world, class_2338 center, Palette palette, String event) {
        // Event types share helpers where the markers are the same, e.g. "threat" and
        // "regional_emergency"; unknown types place nothing.
        switch (event) {
            case "succession_crisis" -> applySuccessionCrisis(world, center, palette);
            case "threat", "regional_emergency" -> applyThreatMarkers(world, center, palette);
            case "famine" -> applyFamineSigns(world, center, palette);
            case "route_cut" -> applyBrokenRoute(world, center, palette);
            case "outpost_attacked" -> applyOutpostAlarm(world, center, palette);
            case "convoy_lost" -> applyConvoyLoss(world, center);
            case "material_shortage" -> applyMaterialShortage(world, center, palette);
            case "contamination" -> applyContamination(world, center);
            case "fire" -> applyFireDamage(world, center);
            case "unrest", "distrust" -> applyUnrestMarkers(world, center, palette);
            case "project_complete" -> applyCelebration(world, center, palette);
            default -> {
            }
        }
    }

    /**
     * One pillar 10 blocks out along each direction in class_2350.class_2353.field_11062. Progress
     * 50 gives 2-block pillars and progress 80 gives 4-block pillars.
     */
    private static void applyDefenseProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 anchor = center.method_10079(direction, 10);
            placePillar(world, anchor, palette.wall, progress >= 70 ? 4 : 2);
        }
    }

    /**
     * Puts a floor block 8 blocks out along each direction, and from progress 70 a gate-state
     * block directly above each one.
     */
    private static void applyGateRepair(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            class_2338 gate = center.method_10079(direction, 8);
            VillageConstructionSystem.setBlock(world, gate, palette.floor.method_9564(), 3);
            if (progress >= 70) {
                VillageConstructionSystem.setBlock(world, gate.method_10084(), palette.gate, 3);
            }
        }
    }

    /**
     * The tower stands at offset (14, 0, -14) from the center. It is 3 blocks tall from progress
     * 35 and 6 blocks tall from 70, and from 70 a light is added seven blocks above its base.
     */
    private static void applyWatchtowerProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        class_2338 tower = center.method_10069(14, 0, -14);
        placePillar(world, tower, palette.wall, progress >= 70 ? 6 : 3);
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, tower.method_10086(7), palette.light, 3);
        }
    }

    /**
     * The depot spot is offset (-10, 0, 12). From 35 it gets a floor block with a fixed block
     * above it, and from 70 another fixed block, with its class_2281.field_10768 property set,
     * goes next to it at the upper level.
     */
    private static void applyReserveProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        class_2338 depot = center.method_10069(-10, 0, 12);
        VillageConstructionSystem.setBlock(world, depot, palette.floor.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, depot.method_10084(), class_2246.field_16328.method_9564(), 3);
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, depot.method_10078().method_10084(), class_2246.field_10034.method_9564().method_11657(class_2281.field_10768, class_2350.field_11035), 3);
        }
    }

    /**
     * Lights are placed one level above the center plaza: one at 35, and from 70 a second light
     * plus a fixed block at (0, 1, 3).
     */
    private static void applyTrustProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, 2), palette.light, 3);
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, 2), palette.light, 3);
            VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 3), class_2246.field_10495.method_9564(), 3);
        }
    }

    /**
     * Lays nine floor blocks from x offset -4 to 4 along z offset 6; from 70 a light goes above
     * the middle one.
     */
    private static void applyRouteProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        for (int offset = -4; offset <= 4; offset++) {
            VillageConstructionSystem.setBlock(world, center.method_10069(offset, 0, 6), palette.floor.method_9564(), 3);
        }
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 6), palette.light, 3);
        }
    }

    /**
     * The anchor is snapped to the surface height from PatchTerrainHelper at offset (34, 0, 34).
     * Between 35 and 69 it gets a 3-block wall pillar with a light directly on top. From 70 a full
     * outpost template is queued instead.
     */
    private static void applyOutpostProject(class_3218 world, VillagePersistentState.VillageRecord village, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        class_2338 anchor = stableSurface(world, center.method_10069(34, 0, 34));
        if (progress < 70) {
            placePillar(world, anchor, palette.wall, 3);
            VillageConstructionSystem.setBlock(world, anchor.method_10086(3), palette.light, 3);
        } else {
            placeCompleteOutpost(world, anchor, village.invillagerStyle(), palette);
        }
    }

    /**
     * Lays nine floor blocks along z offsets 0 to 8 at x offset 8; from 70 a light goes above the
     * middle block at z 4.
     */
    private static void applySecureRouteProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        for (int offset = 0; offset <= 8; offset++) {
            VillageConstructionSystem.setBlock(world, center.method_10069(8, 0, offset), palette.floor.method_9564(), 3);
        }
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, center.method_10069(8, 1, 4), palette.light, 3);
        }
    }

    /**
     * Same shape as the reserve project but at offset (-12, 0, 10). From 70 it adds a second fixed
     * block next to the first and a third fixed block, with its class_2281.field_10768 property
     * set, in another neighbouring column.
     */
    private static void applyDepotProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        class_2338 depot = center.method_10069(-12, 0, 10);
        VillageConstructionSystem.setBlock(world, depot, palette.floor.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, depot.method_10084(), class_2246.field_16328.method_9564(), 3);
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, depot.method_10078().method_10084(), class_2246.field_16328.method_9564(), 3);
            VillageConstructionSystem.setBlock(world, depot.method_10072().method_10084(), class_2246.field_10034.method_9564().method_11657(class_2281.field_10768, class_2350.field_11043), 3);
        }
    }

    /**
     * The convoy marker sits at offset (10, 0, -8): a floor block with a fixed block above it, and
     * from 70 one more fixed block on one side and a light on the other.
     */
    private static void applyConvoyProject(class_3218 world, class_2338 center, Palette palette, int progress) {
        if (progress < 35) {
            return;
        }
        class_2338 convoy = center.method_10069(10, 0, -8);
        VillageConstructionSystem.setBlock(world, convoy, palette.floor.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, convoy.method_10084(), class_2246.field_16328.method_9564(), 3);
        if (progress >= 70) {
            VillageConstructionSystem.setBlock(world, convoy.method_10078().method_10084(), class_2246.field_10359.method_9564(), 3);
            VillageConstructionSystem.setBlock(world, convoy.method_10067().method_10084(), palette.light, 3);
        }
    }

    /**
     * Each event helper writes two fixed blocks one level above the center at its own offsets.
     * Because events are drawn after the project and network, they are the last writes at any
     * shared position.
     */
    private static void applySuccessionCrisis(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 2), class_2246.field_10523.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(1, 1, 2), class_2246.field_10523.method_9564(), 3);
    }

    private static void applyThreatMarkers(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(3, 1, 0), class_2246.field_23860.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(-3, 1, 0), class_2246.field_23860.method_9564(), 3);
    }

    private static void applyFamineSigns(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, -3), class_2246.field_10359.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(1, 1, -3), class_2246.field_16328.method_9564(), 3);
    }

    private static void applyBrokenRoute(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(6, 1, 0), class_2246.field_10343.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(7, 1, 0), class_2246.field_10428.method_9564(), 3);
    }

    private static void applyOutpostAlarm(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(-6, 1, 0), class_2246.field_10523.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(-7, 1, 0), class_2246.field_23860.method_9564(), 3);
    }

    private static void applyConvoyLoss(class_3218 world, class_2338 center) {
        VillageConstructionSystem.setBlock(world, center.method_10069(5, 1, -5), class_2246.field_10034.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(6, 1, -5), class_2246.field_10343.method_9564(), 3);
    }

    private static void applyMaterialShortage(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 4), class_2246.field_16328.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(1, 1, 4), class_2246.field_9980.method_9564(), 3);
    }

    private static void applyContamination(class_3218 world, class_2338 center) {
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, -4), class_2246.field_28680.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(1, 1, -4), class_2246.field_10251.method_9564(), 3);
    }

    private static void applyFireDamage(class_3218 world, class_2338 center) {
        VillageConstructionSystem.setBlock(world, center.method_10069(-1, 1, -4), class_2246.field_17350.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, -4), class_2246.field_10381.method_9564(), 3);
    }

    private static void applyUnrestMarkers(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(-2, 1, -2), class_2246.field_10343.method_9564(), 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(2, 1, -2), class_2246.field_10343.method_9564(), 3);
    }

    private static void applyCelebration(class_3218 world, class_2338 center, Palette palette) {
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, -2), palette.light, 3);
        VillageConstructionSystem.setBlock(world, center.method_10069(0, 1, 2), palette.light, 3);
    }

    /**
     * Draws a village's standing network from four separate state stores. Inactive outposts,
     * routes and convoys are skipped, and each one is placed relative to the village center.
     */
    private static void applyStrategicNetwork(class_3218 world, VillagePersistentState.VillageRecord village, Palette palette) {
        for (VillageOutpostState.OutpostRecord outpost : VillageOutpostState.get(world).forVillage(village.villageId())) {
            if (!outpost.active()) {
                continue;
            }
            // Outpost offsets are stored relative to the center, and only x and z are used. The
            // height comes from the terrain helper, so the outpost sits on the ground whatever the
            // center's y.
            class_2338 anchor = stableSurface(world, village.center().method_10069(outpost.offsetX(), 0, outpost.offsetZ()));
            // Any outpost whose status is not "fallen" is rebuilt as the full template. Only
            // fallen outposts reach the pillar below.
            if (!"fallen".equals(outpost.status())) {
                placeCompleteOutpost(world, anchor, village.invillagerStyle(), palette);
                continue;
            }
            // Fallen outposts get a five-block wall pillar capped by a light, plus an extra fixed
            // block beside it when their role is "depot".
            placePillar(world, anchor, palette.wall, "strained".equals(outpost.status()) ? 3 : 5);
            VillageConstructionSystem.setBlock(world, anchor.method_10086("strained".equals(outpost.status()) ? 3 : 5), palette.light, 3);
            if ("depot".equals(outpost.role())) {
                VillageConstructionSystem.setBlock(world, anchor.method_10078().method_10084(), class_2246.field_16328.method_9564(), 3);
            }
        }
        for (VillageRouteState.RouteRecord route : VillageRouteState.get(world).forVillage(village.villageId())) {
            if (!route.active()) {
                continue;
            }
            // Route anchors are center-relative offsets like outposts, but keep the center's
            // height instead of being snapped to the surface.
            class_2338 anchor = village.center().method_10069(route.anchorX(), 0, route.anchorZ());
            applyRouteLine(world, village.center(), anchor, palette, "strained".equals(route.status()));
        }
        for (VillageConvoyState.ConvoyRecord convoy : VillageConvoyState.get(world).forVillage(village.villageId())) {
            if (!convoy.active()) {
                continue;
            }
            // Each slot shifts the marker 2 blocks along x and 1 block back along z so convoys
            // don't overlap: slot 0 is at (6, 0, -6), slot 1 at (8, 0, -7) and slot 2 at (10, 0,
            // -8).
            class_2338 marker = village.center().method_10069(6 + convoy.slot() * 2, 0, -6 - convoy.slot());
            VillageConstructionSystem.setBlock(world, marker, palette.floor.method_9564(), 3);
            VillageConstructionSystem.setBlock(world, marker.method_10084(), class_2246.field_16328.method_9564(), 3);
            // Only escorted convoys get the light beside the marker.
            if ("escorted".equals(convoy.status())) {
                VillageConstructionSystem.setBlock(world, marker.method_10078().method_10084(), palette.light, 3);
            }
        }
        // A "dominant" status puts lights at (0, 1, 8) and (8, 1, 0), and "contested" puts a fixed
        // block at the same two spots. Any other status, or no influence record, draws nothing.
        VillageInfluenceState.get(world).find(village.villageId()).ifPresent(influence -> {
            if ("dominant".equals(influence.status())) {
                VillageConstructionSystem.setBlock(world, village.center().method_10069(0, 1, 8), palette.light, 3);
                VillageConstructionSystem.setBlock(world, village.center().method_10069(8, 1, 0), palette.light, 3);
            } else if ("contested".equals(influence.status())) {
                VillageConstructionSystem.setBlock(world, village.center().method_10069(0, 1, 8), class_2246.field_10523.method_9564(), 3);
                VillageConstructionSystem.setBlock(world, village.center().method_10069(8, 1, 0), class_2246.field_10523.method_9564(), 3);
            }
        });
    }

    /**
     * Draws a staircase of floor blocks from the center toward the anchor. It alternates one step
     * along x with one step along z and is capped at 12 steps.
     */
    private static void applyRouteLine(class_3218 world, class_2338 center, class_2338 anchor, Palette palette, boolean strained) {
        // Each axis steps toward the anchor's side. Equal coordinates count as the positive side
        // because the test uses >=.
        class_2350 xStep = anchor.method_10263() >= center.method_10263() ? class_2350.field_11034 : class_2350.field_11039;
        class_2350 zStep = anchor.method_10260() >= center.method_10260() ? class_2350.field_11035 : class_2350.field_11043;
        class_2338 cursor = center;
        // Example: an anchor 5 blocks off in x and 20 off in z gives min(12, max(5, 20)) = 12
        // steps, so six steps go along each axis.
        int max = Math.min(12, Math.max(Math.abs(anchor.method_10263() - center.method_10263()), Math.abs(anchor.method_10260() - center.method_10260())));
        for (int step = 0; step < max; step++) {
            // Even steps move along x and odd steps along z, so the line is a diagonal zigzag
            // rather than an L shape.
            cursor = step % 2 == 0 ? cursor.method_10093(xStep) : cursor.method_10093(zStep);
            VillageConstructionSystem.setBlock(world, cursor, palette.floor.method_9564(), 3);
            // Lights go above steps 0, 4 and 8, so a full 12-step line has three. Strained routes
            // get no lights at all.
            if (!strained && step % 4 == 0) {
                VillageConstructionSystem.setBlock(world, cursor.method_10084(), palette.light, 3);
            }
        }
    }

    /**
     * Stacks height copies of the state upward, starting at base itself. A height of zero or less
     * places nothing.
     */
    private static void placePillar(class_3218 world, class_2338 base, class_2680 state, int height) {
        for (int i = 0; i < height; i++) {
            VillageConstructionSystem.setBlock(world, base.method_10086(i), state, 3);
        }
    }

    /**
     * Discards the boolean from placeOutpostTemplate, so callers don't learn whether the template
     * was queued.
     */
    private static void placeCompleteOutpost(class_3218 world, class_2338 anchor, boolean invillagerStyle, Palette palette) {
        placeOutpostTemplate(world, anchor, invillagerStyle, palette);
    }

    /**
     * Picks the structure id by style. The queue entry belongs to the nearest village of the same
     * style, using method_10262 distance from each village center to the anchor.
     */
    private static boolean placeOutpostTemplate(class_3218 world, class_2338 anchor, boolean invillagerStyle, Palette palette) {
        class_2960 id = invillagerStyle
                ? class_2960.method_60655("minecraft", "pillager_outpost/watchtower")
                : class_2960.method_60655("invillagers", "fortified/village_outpost_tower");
        VillagePersistentState.VillageRecord village = VillagePersistentState.get(world).villages().stream()
                .filter(record -> record.invillagerStyle() == invillagerStyle)
                .min(Comparator.comparingDouble(record -> record.center().method_10262(anchor)))
                .orElse(null);
        // With no village of this style on record, nothing is queued and no guards are spawned.
        if (village == null) {
            return false;
        }
        // The key holds the owner village and the anchor's x and z, so each outpost column gets
        // its own key per village.
        String key = village.villageId() + ":network-outpost:" + anchor.method_10263() + ":" + anchor.method_10260();
        Optional<class_2338> queued = VillageConstructionSystem.queueTemplate(world, key, village.center(), anchor, id,
                class_2470.field_11467, class_2415.field_11302);
        // Guards and a chief are only checked when queueTemplate returns an origin, and they are
        // placed around that origin rather than the anchor.
        queued.ifPresent(origin -> ensureOutpostCommand(world, origin, invillagerStyle));
        return queued.isPresent();
    }

    /**
     * Fills foundation columns at every second x and z inside size, each running from anchorY down
     * to anchorY - 6 (seven blocks). A 5 by 5 footprint uses x and z of 0, 2 and 4, so 9 columns
     * and 63 blocks.
     */
    private static void stabilizeTemplateFootprint(class_3218 world, class_2338 origin, class_2382 size, int anchorY, class_2248 foundation) {
        for (int x = 0; x < size.method_10263(); x += 2) {
            for (int z = 0; z < size.method_10260(); z += 2) {
                class_2338 support = origin.method_10069(x, 0, z);
                for (int y = anchorY; y >= anchorY - 6; y--) {
                    VillageConstructionSystem.setBlock(world, new class_2338(support.method_10263(), y, support.method_10260()), foundation.method_9564(), 3);
                }
            }
        }
    }

    /**
     * Builds a 7 by 7 floor around the anchor and a wall column from 1 to 6 above it with a light
     * at 7. Each listed direction also gets a gate one level up, 3 blocks out and facing that
     * direction, plus a wall block 2 out at height 4.
     */
    private static void placeOutpostFallback(class_3218 world, class_2338 anchor, Palette palette) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                VillageConstructionSystem.setBlock(world, anchor.method_10069(x, 0, z), palette.floor.method_9564(), 3);
            }
        }
        for (int y = 1; y <= 6; y++) {
            VillageConstructionSystem.setBlock(world, anchor.method_10086(y), palette.wall, 3);
        }
        VillageConstructionSystem.setBlock(world, anchor.method_10086(7), palette.light, 3);
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            VillageConstructionSystem.setBlock(world, anchor.method_10079(direction, 3).method_10084(), palette.gate.method_11657(class_2349.field_11177, direction), 3);
            VillageConstructionSystem.setBlock(world, anchor.method_10079(direction, 2).method_10086(4), palette.wall, 3);
        }
    }

    /**
     * Tops up the garrison inside a box grown 12 horizontally and 8 vertically around the anchor.
     * It counts only entities passing class_1309::method_5805, so repeated calls add only what is
     * missing.
     */
    private static void ensureOutpostCommand(class_3218 world, class_2338 anchor, boolean invillagerStyle) {
        class_238 box = new class_238(anchor).method_1009(12.0D, 8.0D, 12.0D);
        if (world.method_8390(VillageChiefEntity.class, box, class_1309::method_5805).isEmpty()) {
            // A chief is created only when none is found. A null result from method_5883 is
            // skipped silently.
            VillageChiefEntity chief = ModEntities.VILLAGE_CHIEF.method_5883(world, class_3730.field_16474);
            if (chief != null) {
                // Placed at (0, 1, 2) from the anchor with a random facing, then marked if needed
                // and configured before method_8649 adds it to the world.
                chief.method_60949(Mc26Compat.blockPosCenter(anchor.method_10069(0, 1, 2)), world.method_8409().method_43057() * 360.0F, 0.0F);
                chief.method_5971();
                if (invillagerStyle) {
                    IvillagerFamilySystem.markIllagerBranch(chief);
                }
                world.method_8649(chief);
            }
        }
        if (invillagerStyle) {
            int guards = world.method_8390(PillagerGuardEntity.class, box, class_1309::method_5805).size();
            // Fills up to two guards. With one already present, only i = 1 runs and spawns at
            // offset (0, 1, -1); with none, guards go to (-1, 1, -1) and (0, 1, -1).
            for (int i = guards; i < 2; i++) {
                spawnPillagerGuard(world, anchor.method_10069(i - 1, 1, -1));
            }
            return;
        }
        // Swordsmen and archers are counted and filled separately, two of each. Swordsmen use the
        // row at z -1 and archers the row at z +1.
        int swords = world.method_8390(VillageGuardSwordsmanEntity.class, box, class_1309::method_5805).size();
        int archers = world.method_8390(VillageGuardArcherEntity.class, box, class_1309::method_5805).size();
        for (int i = swords; i < 2; i++) {
            spawnVillageGuard(world, anchor.method_10069(i - 1, 1, -1), true);
        }
        for (int i = archers; i < 2; i++) {
            spawnVillageGuard(world, anchor.method_10069(i - 1, 1, 1), false);
        }
    }

    /**
     * Creates, positions, marks and equips the guard before method_8649, so it enters the world
     * fully set up. A null result from method_5883 spawns nothing.
     */
    private static void spawnPillagerGuard(class_3218 world, class_2338 pos) {
        PillagerGuardEntity guard = ModEntities.PILLAGER_GUARD.method_5883(world, class_3730.field_16474);
        if (guard != null) {
            guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
            guard.method_5971();
            IvillagerFamilySystem.markIllagerBranch(guard);
            VillageGuardSupportSystem.ensureBasePillagerLoadout(guard);
            world.method_8649(guard);
        }
    }

    /**
     * melee picks the swordsman type, otherwise the archer. Both get the same iron loadout and the
     * same null check.
     */
    private static void spawnVillageGuard(class_3218 world, class_2338 pos, boolean melee) {
        if (melee) {
            VillageGuardSwordsmanEntity guard = ModEntities.VILLAGE_GUARD_SWORDSMAN.method_5883(world, class_3730.field_16474);
            if (guard != null) {
                guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
                guard.method_5971();
                VillageGuardSupportSystem.ensureBaseIronLoadout(guard);
                world.method_8649(guard);
            }
            return;
        }
        VillageGuardArcherEntity guard = ModEntities.VILLAGE_GUARD_ARCHER.method_5883(world, class_3730.field_16474);
        if (guard != null) {
            guard.method_60949(Mc26Compat.blockPosCenter(pos), world.method_8409().method_43057() * 360.0F, 0.0F);
            guard.method_5971();
            VillageGuardSupportSystem.ensureBaseIronLoadout(guard);
            world.method_8649(guard);
        }
    }

    /**
     * Keeps x and z and replaces only the height with PatchTerrainHelper's stable surface y for
     * that column.
     */
    private static class_2338 stableSurface(class_3218 world, class_2338 rough) {
        return new class_2338(rough.method_10263(), PatchTerrainHelper.findStableSurfaceY(world, rough.method_10263(), rough.method_10260()), rough.method_10260());
    }

    /**
     * wall, gate and light are kept as block states ready to place, while floor and foundation are
     * kept as blocks and turned into states with method_9564 where they are used.
     */
    private record Palette(class_2248 foundation, class_2248 floor, class_2680 wall, class_2680 gate, class_2680 light) {
        /**
         * Two fixed block sets, one per style. invillagerStyle selects the first one.
         */
        private static Palette forSite(boolean invillagerStyle) {
            return invillagerStyle
                    ? new Palette(class_2246.field_29031, class_2246.field_10075, class_2246.field_29031.method_9564(), class_2246.field_10196.method_9564(), class_2246.field_22110.method_9564())
                    : new Palette(class_2246.field_10056, class_2246.field_10445, class_2246.field_10056.method_9564(), class_2246.field_10188.method_9564(), class_2246.field_16541.method_9564());
        }
    }
}
