/*
 * Registers a client-to-server payload that confirms a structure contract placement, then handles
 * it on the server. The handler finds a held contract that matches the payload, checks player
 * state and position limits, confirms the template exists, gathers nearby builder villagers and
 * queues the site through ConstructionSiteManager. Only a successful queue puts the contract on
 * cooldown and uses one item.
 */
package fr.pelrinia.invillagers.network;

import fr.pelrinia.invillagers.item.BuildOrderContractItem;
import fr.pelrinia.invillagers.item.CatalogStructureContractItem;
import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.logic.ConstructionSiteManager;
import fr.pelrinia.invillagers.logic.StructureContractOptions;
import fr.pelrinia.invillagers.logic.VanillaStructureCatalog;
import fr.pelrinia.invillagers.registry.ModProfessions;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;

/** Registers the structure placement payload and its server-side checks. */
public final class ModNetworking {
  private ModNetworking() {}

  public static void register() {
    PayloadTypeRegistry.playC2S()
        .register(ConfirmStructurePlacementPayload.ID, ConfirmStructurePlacementPayload.CODEC);
    ServerPlayNetworking.registerGlobalReceiver(ConfirmStructurePlacementPayload.ID, (payload, context) -> {
      class_3222 player = context.player();
      class_3218 level = player.method_51469();
      if (!(level instanceof class_3218 world)) return;
      // The main hand is tried before the off hand; if neither stack accepts the payload, the
      // contract becomes the empty stack and the request is rejected below.
      class_1799 contract = accepts(player.method_6047(), payload) ? player.method_6047()
          : accepts(player.method_6079(), payload) ? player.method_6079() : class_1799.field_8037;
      // Also rejected on cooldown, on either player state check, when method_5649 to the origin's
      // block centre exceeds 4096, or when the origin fails the method_22340 check, the world
      // border check or the height range.
      if (contract.method_7960()
          || player.method_7357().method_7904(contract)
          || player.method_7325()
          || !player.method_7294()
          || player.method_5649(payload.origin().method_10263() + 0.5,
              payload.origin().method_10264() + 0.5, payload.origin().method_10260() + 0.5) > 4096.0
          || !world.method_22340(payload.origin())
          || !world.method_8621().method_11952(payload.origin())
          || payload.origin().method_10264() < world.method_31607()
          || payload.origin().method_10264() >= world.method_31600()) {
        player.method_43502(class_2561.method_43471("message.invillagers.structure_rejected"), true);
        return;
      }
      class_2960 template = payload.templateIdentifier();
      // A null template means none is requested; a named one must be found by method_15094,
      // otherwise the player is told it is unavailable.
      if (template != null && world.method_14183().method_15094(template).isEmpty()) {
        player.method_43502(class_2561.method_43471("message.invillagers.structure_unavailable"), true);
        return;
      }
      // Candidates are villagers in the origin block's box grown by 64, 24 and 64 that pass both
      // entity checks and have the builder profession or class_3852.field_17061; the list can be
      // empty, and queueSite decides whether that is acceptable.
      List<class_1646> workers =
          world.method_8390(
              class_1646.class,
              new class_238(payload.origin()).method_1009(64, 24, 64),
              worker -> worker.method_5805()
                  && !worker.method_6109()
                  && (worker.method_7231().comp_3521()
                          .method_40225(ModProfessions.BUILDER_PROFESSION_KEY)
                      || worker.method_7231().comp_3521().method_40225(class_3852.field_17061)));
      if (!ConstructionSiteManager.queueSite(
          player,
          world,
          payload.origin(),
          payload.buildOrder(),
          payload.corrupted(),
          payload.templateId(),
          payload.rotationIndex(),
          payload.scaleSteps(),
          workers)) {
        player.method_43502(class_2561.method_43471("message.invillagers.structure_rejected"), true);
        return;
      }
      // The 20-tick cooldown makes the method_7904 check above turn away a second confirmation
      // with the same contract.
      player.method_7357().method_62835(contract, 20);
      if (!player.method_68878()) contract.method_7934(1);
    });
  }

  static boolean accepts(class_1799 stack, ConfirmStructurePlacementPayload payload) {
    if (stack.method_7960()) return false;
    // A build-order contract must match its own order and corruption, and any template it names
    // must be among the ALL-category choices; a catalog contract always expects VILLAGE_OUTPOST
    // and a template from its own category.
    if (stack.method_7909() instanceof BuildOrderContractItem contract) {
      return accepts(
          contract.buildOrder(),
          contract.corrupted(),
          false,
          VanillaStructureCatalog.StructureCategory.ALL,
          payload);
    }
    if (stack.method_7909() instanceof CatalogStructureContractItem catalogContract) {
      return accepts(
          BuilderLogic.BuildOrder.VILLAGE_OUTPOST,
          catalogContract.corrupted(),
          true,
          catalogContract.category(),
          payload);
    }
    return false;
  }

  static boolean accepts(
      BuilderLogic.BuildOrder expectedOrder,
      boolean corrupted,
      boolean catalog,
      VanillaStructureCatalog.StructureCategory category,
      ConfirmStructurePlacementPayload payload) {
    // Only rotation indices 0 to 3 with zero scale steps pass.
    if (payload.rotationIndex() < 0
        || payload.rotationIndex() > 3
        || payload.scaleSteps() != 0) return false;
    try {
      // An unknown or null order name makes valueOf throw, which is caught below and counted as a
      // mismatch.
      BuilderLogic.BuildOrder order = BuilderLogic.BuildOrder.valueOf(payload.orderName());
      class_2960 template = payload.templateIdentifier();
      // Catalog contracts need a template, so a catalog payload with a null template returns
      // false, while a non-catalog payload with a null template passes.
      return order == expectedOrder
          && payload.corrupted() == corrupted
          && (template == null
              ? !catalog
              : StructureContractOptions.choices(order, corrupted, catalog, category).contains(template));
    } catch (RuntimeException invalid) { return false; }
  }
}
