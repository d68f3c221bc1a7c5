/*
 * Drives the client side through the test Launcher and checks it against the server: renderers and
 * textures for every mod entity and the villager, the selection screen that contracts open on the
 * client level, the confirm payload that the server queues or rejects, the preview key bindings
 * and the mouse wheel read on the client tick, golem variant textures, and the carrying-arm pose.
 * The helpers at the end use a contract on SITE, compare a screen's row buttons with the expected
 * choices, tap key bindings, and build renderers and textures from the registered factories. The
 * preview state is static, so the tests that use it set it up first.
 */
package fr.pelrinia.invillagers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.logic.StructureContractOptions;
import fr.pelrinia.invillagers.logic.VanillaStructureCatalog;
import fr.pelrinia.invillagers.network.ConfirmStructurePlacementPayload;
import fr.pelrinia.invillagers.patch.PatchGolemEntities;
import fr.pelrinia.invillagers.patch.PatchGolemEntity;
import fr.pelrinia.invillagers.patch.PatchGolemVariant;
import fr.pelrinia.invillagers.patch.VillageConstructionSystem;
import fr.pelrinia.invillagers.registry.ModEntities;
import fr.pelrinia.invillagers.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_3730;
import net.minecraft.class_3965;
import net.minecraft.class_4185;
import net.minecraft.class_5617;
import net.minecraft.class_620;
import net.minecraft.class_630;
import net.minecraft.class_7923;
import net.minecraft.class_897;
import net.minecraft.class_927;

import org.junit.jupiter.api.Test;

import standin.Launcher;

class ClientJobsTest {
	/**
	 * Shared target block; every pending-site and retarget assertion checks this exact position.
	 */
	private static final class_2338 SITE = new class_2338(12, 64, 12);

	@Test
	void everyModEntityAndTheVillagerGetAWorkingRenderer() {
		Launcher game = Launcher.bootstrap();
		// Starts with the vanilla villager type, whose renderer the mod replaces, then adds each
		// registered type whose id namespace is invillagers.
		List<class_1299<?>> types = new ArrayList<>(List.of(class_1299.field_6077));
		class_7923.field_41177.forEach(type -> {
			if (class_7923.field_41177.method_10221(type).method_12836().equals("invillagers")) types.add(type);
		});
		// At least twelve types guards against a whole registration group going missing; the list
		// is printed when the check fails.
		assertTrue(types.size() >= 12, types.toString());
		for (class_1299<?> type : types) {
			class_1297 entity = type.method_5883(game.overworld, class_3730.field_16467);
			// Building the render state and reading its texture fails, or gives null, when a type
			// has no working renderer.
			assertNotNull(texture(entity), type.toString());
		}
		assertInstanceOf(InVillagerRenderer.class, renderer(ModEntities.IN_VILLAGER));
		assertInstanceOf(VillageGuardRenderer.class, renderer(ModEntities.VILLAGE_GUARD_ARCHER));
		assertInstanceOf(BuilderVillagerRenderer.class, renderer(class_1299.field_6077));
	}

	@Test
	void contractsUsedOnAClientBlockOpenTheSelectionScreen() {
		Launcher game = Launcher.bootstrap();
		class_310 client = class_310.method_1551();
		// The first use is on the server level and must open no screen; the later uses on the
		// client level must open the selection screen.
		useContract(game, ModItems.VILLAGE_OUTPOST_CONTRACT, game.overworld);
		assertNull(client.field_1755, "the server side opens nothing");
		// Rows must match what StructureContractOptions.choices computes for the same order and
		// flags; the housing contract differs in the third flag and the HOUSING category.
		assertRows(useContract(game, ModItems.VILLAGE_OUTPOST_CONTRACT, client.field_1687),
				StructureContractOptions.choices(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, false, false, VanillaStructureCatalog.StructureCategory.ALL));
		assertRows(useContract(game, ModItems.HOUSING_STRUCTURE_CONTRACT, client.field_1687),
				StructureContractOptions.choices(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, false, true, VanillaStructureCatalog.StructureCategory.HOUSING));
	}

	@Test
	void confirmingAChoiceQueuesTheSiteOnTheServer() {
		Launcher game = Launcher.bootstrap();
		List<Object> widgets = useContract(game, ModItems.VILLAGE_OUTPOST_CONTRACT, class_310.method_1551().field_1687);
		// Nothing is pending before the clicks, so the later check shows that the confirm queued
		// SITE.
		assertFalse(VillageConstructionSystem.hasPending(game.overworld, SITE));
		// Widgets: search field, 12 rows, previous, next, rotate left, rotate right, cancel, confirm.
		((class_4185) widgets.get(2)).method_25306();
		((class_4185) widgets.get(16)).method_25306();
		((class_4185) widgets.get(18)).method_25306();
		// The three clicks pick the second row (index 2), rotate right once (16) and confirm (18);
		// the confirm closes the screen and reaches the server inside the same call, with no tick
		// run.
		assertNull(class_310.method_1551().field_1755);
		assertTrue(VillageConstructionSystem.hasPending(game.overworld, SITE));
		// Messages are compared by the text getString returns, which here is the translation key
		// itself.
		assertTrue(game.player.messages().stream().anyMatch(m -> m.getString().equals("message.invillagers.construction_started")));
	}

	@Test
	void placementsTheServerChecksRefuseAreAnswered() {
		Launcher game = Launcher.bootstrap();
		// An empty structure id with no contract in hand is refused, and the server answers with a
		// rejection message instead of staying silent.
		ClientPlayNetworking.send(new ConfirmStructurePlacementPayload(SITE, "VILLAGE_OUTPOST", false, "", 0, 0));
		assertEquals("message.invillagers.structure_rejected", lastMessage(game));
		// With a housing contract in hand, a request for a fortification piece is refused as well,
		// and SITE stays free.
		game.player.method_5673(class_1304.field_6173, new class_1799(ModItems.HOUSING_STRUCTURE_CONTRACT));
		ClientPlayNetworking.send(new ConfirmStructurePlacementPayload(SITE, "VILLAGE_OUTPOST", false,
				VanillaStructureCatalog.fortificationSet().get(0).toString(), 0, 0));
		assertEquals("message.invillagers.structure_rejected", lastMessage(game));
		assertFalse(VillageConstructionSystem.hasPending(game.overworld, SITE));
	}

	@Test
	void previewKeysRotateRetargetAndConfirmOnTheClientTick() {
		Launcher game = Launcher.bootstrap();
		class_310 client = class_310.method_1551();
		game.player.method_5673(class_1304.field_6173, new class_1799(ModItems.VILLAGE_OUTPOST_CONTRACT));
		// Starts a preview at (3, 64, 3); the crosshair is then aimed at SITE so that the client
		// tick can retarget it.
		PlacementPreviewState.begin(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, false, new class_2338(3, 64, 3));
		client.field_1765 = new class_3965(class_239.class_240.field_1332, SITE);
		// One tap followed by one client tick must leave the rotation index at 3 and move the
		// target to the looked-at SITE.
		tap(client.field_1690.field_1886);
		game.tick(1);
		assertEquals(3, PlacementPreviewState.rotationIndex);
		assertEquals(SITE, PlacementPreviewState.targetPos);
		// The confirm binding is found by its translation key, so the test does not depend on its
		// slot in the bindings array.
		class_304 confirm = Arrays.stream(client.field_1690.field_1839)
				.filter(key -> key.method_1431().equals("key.invillagers.confirm_structure")).findFirst().orElseThrow();
		tap(confirm);
		game.tick(1);
		// Confirming ends the preview and tells the player; the server queues SITE, the retargeted
		// position, not the preview's start at (3, 64, 3).
		assertFalse(PlacementPreviewState.active);
		assertTrue(game.player.messages().stream().anyMatch(m -> m.getString().equals("message.invillagers.structure_sent_to_server")));
		assertTrue(VillageConstructionSystem.hasPending(game.overworld, SITE));
	}

	@Test
	void golemRenderersGiveEachVariantItsTexture() {
		Launcher game = Launcher.bootstrap();
		// Exactly four patch golem types; each must render with the texture that its own variant
		// names.
		assertEquals(4, PatchGolemEntities.allTypes().size());
		for (class_1299<? extends PatchGolemEntity> type : PatchGolemEntities.allTypes()) {
			PatchGolemEntity golem = type.method_5883(game.overworld, class_3730.field_16467);
			assertEquals(golem.getPatchVariant().texture(), texture(golem));
		}
		// The diamond golem is a separate mod entity but must use the DIAMOND variant's texture.
		class_2960 diamond = texture(ModEntities.DIAMOND_GOLEM.method_5883(game.overworld, class_3730.field_16467));
		assertEquals(PatchGolemVariant.DIAMOND.texture(), diamond);
		for (PatchGolemVariant variant : PatchGolemVariant.values()) {
			// Each variant's texture path must resolve to a resource under assets/invillagers, so
			// a missing file fails here.
			assertNotNull(getClass().getResource("/assets/invillagers/" + variant.texture().method_12832()), variant.name());
		}
	}

	@Test
	void theCarryingArmsArePosedForAVillagerHoldingAnItem() {
		Launcher game = Launcher.bootstrap();
		// Uses a villager that the bootstrap already placed in the overworld and gives it an item
		// in the main hand.
		class_1646 villager = (class_1646) game.overworld.entities().stream().filter(e -> e instanceof class_1646).findFirst().orElseThrow();
		villager.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8403));
		BuilderVillagerRenderer renderer = (BuilderVillagerRenderer) renderer(class_1299.field_6077);
		// Root part of the renderer's model; the visibility and pitch of its children are read
		// after each render-state update.
		class_630 root = ((class_927<?, ?, class_620>) renderer).method_4038().method_63512();

		// Building the render state also poses the model: with an item in the right hand the
		// folded arms hide and the right carrying arm shows, pitched to -0.65, while the left
		// stays at 0.
		CarryingVillagerState state = (CarryingVillagerState) renderer.method_62425(villager, 0.0F);
		assertTrue(state.carryingPose.rightHeld() && !state.carryingPose.leftHeld());
		assertFalse(state.carriedRight.method_65606());
		assertFalse(root.method_32086("arms").field_3665);
		assertTrue(root.method_32086(CarryingVillagerArms.RIGHT).field_3665);
		assertEquals(-0.65F, root.method_32086(CarryingVillagerArms.RIGHT).field_3654, 1e-6);
		assertEquals(0.0F, root.method_32086(CarryingVillagerArms.LEFT).field_3654, 1e-6);

		// Emptying the hand and rebuilding the state must bring back the folded arms and hide the
		// carrying arm, so the pose is set again on every update.
		villager.method_5673(class_1304.field_6173, class_1799.field_8037);
		renderer.method_62425(villager, 0.0F);
		assertTrue(root.method_32086("arms").field_3665);
		assertFalse(root.method_32086(CarryingVillagerArms.RIGHT).field_3665);
	}

	@Test
	void theMouseWheelMovesTheActivePreview() {
		Launcher.bootstrap();
		// The preview state is static, so it is cleared first; the first scroll must then leave
		// yOffset at 0.
		PlacementPreviewState.clear();
		class_312 mouse = class_310.method_1551().field_1729;
		mouse.scrolled(0.0, 1.0);
		assertEquals(0, PlacementPreviewState.yOffset, "no preview, no change");
		PlacementPreviewState.begin(BuilderLogic.BuildOrder.VILLAGE_OUTPOST, false, new class_2338(3, 64, 3));
		// Each scroll step adds one to the offset while a preview is active, so two steps give 2.
		mouse.scrolled(0.0, 1.0);
		mouse.scrolled(0.0, 1.0);
		assertEquals(2, PlacementPreviewState.yOffset);
	}

	/** Uses the contract in the player's main hand on the block at SITE in the given level; answers the open screen's widgets. */
	private static List<Object> useContract(Launcher game, class_1792 item, class_1937 level) {
		class_1799 stack = new class_1799(item);
		game.player.method_5673(class_1304.field_6173, stack);
		// The block is used in the level passed in, so one helper covers both the server level and
		// the client level.
		game.player.interactionManager.interactBlock(game.player, level, stack, class_1268.field_5808,
				new class_3965(class_239.class_240.field_1332, SITE));
		// With no screen open this gives an empty list; assertRows checks the screen type before
		// it reads any row.
		return class_310.method_1551().field_1755 == null ? List.of() : class_310.method_1551().field_1755.method_25396();
	}

	/** Row buttons follow the search field; the first is the selected choice. */
	private static void assertRows(List<Object> widgets, List<class_2960> choices) {
		assertInstanceOf(StructureSelectionScreen.class, class_310.method_1551().field_1755);
		assertFalse(choices.isEmpty());
		// All twelve row slots are checked: a slot past the choice count must be hidden, and a
		// visible one shows the choice's display name, with "> " on the first.
		for (int i = 0; i < 12; i++) {
			class_4185 row = (class_4185) widgets.get(1 + i);
			assertEquals(i < choices.size(), row.field_22764);
			if (row.field_22764) {
				assertEquals((i == 0 ? "> " : "") + VanillaStructureCatalog.displayName(choices.get(i)), row.method_25369().getString());
			}
		}
	}

	private static void tap(class_304 key) {
		// A press followed by a release, so the binding records one tap for the next client tick.
		key.press(true);
		key.press(false);
	}

	private static String lastMessage(Launcher game) {
		return game.player.messages().get(game.player.messages().size() - 1).getString();
	}

	@SuppressWarnings("unchecked")
	private static <E extends class_1297> class_897<E, ?> renderer(class_1299<E> type) {
		return EntityRendererRegistry.factory(type).create(new class_5617.class_5618());
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static class_2960 texture(class_1297 entity) {
		// Raw types let any entity be passed in; the texture is read from a render state built at
		// partial tick 0.
		class_927 renderer = (class_927) renderer((class_1299) entity.method_5864());
		return renderer.method_3885(renderer.method_62425(entity, 0.0F));
	}
}
