/*
 * Lists structure template ids for an order and lets the player filter them by text, page through
 * them, pick one and a rotation, and send the choice to the server. The constructor fixes the
 * choices from StructureContractOptions. method_25426 builds row buttons sized to the screen
 * height, and refresh maps the current page of the filtered list onto them and recomputes which
 * buttons are enabled. The search responder replaces the filtered list, and each tick calls
 * refresh so confirm follows whether the contract is still held. submit sends one payload and
 * closes, and closing through method_25419 clears PlacementPreviewState.
 */
package fr.pelrinia.invillagers.client;

import fr.pelrinia.invillagers.logic.BuilderLogic;
import fr.pelrinia.invillagers.logic.StructureContractOptions;
import fr.pelrinia.invillagers.logic.VanillaStructureCatalog;
import fr.pelrinia.invillagers.network.ConfirmStructurePlacementPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/** Searchable, paged list of structure templates for a contract; sends the chosen one to the server. */
public class StructureSelectionScreen extends class_437 {
	/**
	 * Upper bound on row buttons; the actual count also depends on screen height.
	 */
	private static final int ROWS = 12;
	private static final int ROW_HEIGHT = 22;
	private final BuilderLogic.BuildOrder order;
	private final boolean corrupted;
	private final class_2338 origin;
	private final class_1799 contract;
	private final List<class_2960> choices;
	private final List<class_4185> rows = new ArrayList<>();
	private List<class_2960> filtered;
	private class_2960 selected;
	/**
	 * Kept across method_25426 calls so that rebuilding the widgets restores the search text.
	 */
	private String query = "";
	private int page;
	private int rotation;
	private int left;
	private int panelWidth;
	private int pageY;
	private class_4185 previous;
	private class_4185 next;
	private class_4185 confirm;
	/**
	 * Set on submit so that confirm stays disabled even if refresh runs again before the screen
	 * closes.
	 */
	private boolean sent;

	public StructureSelectionScreen(BuilderLogic.BuildOrder order, boolean corrupted,
			class_2338 clickedPos, class_1799 iconStack) {
		this(order, corrupted, clickedPos, iconStack, false, VanillaStructureCatalog.StructureCategory.ALL);
	}

	public StructureSelectionScreen(BuilderLogic.BuildOrder order, boolean corrupted,
			class_2338 clickedPos, class_1799 iconStack,
			boolean catalogMode, VanillaStructureCatalog.StructureCategory category) {
		super(class_2561.method_43471("screen.invillagers.structures.title"));
		this.order = order;
		this.corrupted = corrupted;
		this.origin = clickedPos.method_10062();
		this.contract = iconStack.method_7972();
		this.choices = StructureContractOptions.choices(order, corrupted, catalogMode, category);
		this.filtered = choices;
		// The first choice is preselected, while an empty list leaves nothing selected and confirm
		// disabled.
		this.selected = choices.isEmpty() ? null : choices.get(0);
	}

	public static void open(BuilderLogic.BuildOrder order, boolean corrupted,
			class_2338 clickedPos, class_1799 iconStack) {
		PlacementPreviewState.clear();
		class_310.method_1551().method_1507(new StructureSelectionScreen(
				order, corrupted, clickedPos, iconStack));
	}

	public static void openCatalog(boolean corrupted,
			VanillaStructureCatalog.StructureCategory category,
			class_2338 clickedPos, class_1799 iconStack) {
		PlacementPreviewState.clear();
		class_310.method_1551().method_1507(new StructureSelectionScreen(
				BuilderLogic.BuildOrder.VILLAGE_OUTPOST, corrupted, clickedPos, iconStack,
				true, category));
	}

	@Override
	protected void method_25426() {
		// The panel is at most 600 wide with a 12-pixel margin on each side, so a 400-wide screen
		// gives a 376-wide panel starting at x 12.
		panelWidth = Math.min(600, this.field_22789 - 24);
		left = (this.field_22789 - panelWidth) / 2;
		// The widgets are rebuilt, so old buttons must leave rows, or page indexing would count
		// them.
		rows.clear();
		class_342 search = method_37063(new class_342(this.field_22793, left, 34, panelWidth, 20,
				class_2561.method_43471("screen.invillagers.structures.search")));
		search.method_1880(128);
		search.method_47404(class_2561.method_43471("screen.invillagers.structures.search"));
		search.method_1852(query);

		// The row count fits between the header and the bottom controls and stays within 1..ROWS.
		// A 300-high screen gives (300-160)/22 = 6 rows.
		int count = Math.max(1, Math.min(ROWS, (this.field_22790 - 160) / ROW_HEIGHT));
		for (int i = 0; i < count; i++) {
			int row = i;
			rows.add(method_37063(class_4185.method_46430(class_2561.method_43473(), button -> {
						// Row i on page p maps to index p * rows.size() + i of the filtered list.
						// refresh hides rows past its end, so clicks stay in range.
						selected = filtered.get(page * rows.size() + row);
						refresh();
					}).method_46434(left, 62 + i * ROW_HEIGHT, panelWidth, 20).method_46431()));
		}
		// The paging controls sit just below the last row.
		pageY = 66 + count * ROW_HEIGHT;
		previous = method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
					page--;
					refresh();
				}).method_46434(left, pageY, 24, 20)
				.method_46436(class_7919.method_47407(class_2561.method_43471("spectatorMenu.previous_page")))
				.method_46431());
		next = method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
					page++;
					refresh();
				}).method_46434(left + panelWidth - 24, pageY, 24, 20)
				.method_46436(class_7919.method_47407(class_2561.method_43471("spectatorMenu.next_page")))
				.method_46431());
		// Both rotation buttons keep rotation within 0..3. Left uses floorMod so that 0 wraps to
		// 3, while right can use % because the sum is never negative.
		method_37063(class_4185.method_46430(class_2561.method_43470("↶"), button -> rotation = Math.floorMod(rotation - 1, 4))
				.method_46434(left, this.field_22790 - 70, 24, 20)
				.method_46436(class_7919.method_47407(class_2561.method_43471("screen.invillagers.structures.rotate_left")))
				.method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("↷"), button -> rotation = (rotation + 1) % 4)
				.method_46434(left + panelWidth - 24, this.field_22790 - 70, 24, 20)
				.method_46436(class_7919.method_47407(class_2561.method_43471("screen.invillagers.structures.rotate_right")))
				.method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> this.method_25419())
				.method_46434(left, this.field_22790 - 26, (panelWidth - 8) / 2, 20).method_46431());
		confirm = method_37063(class_4185.method_46430(
						class_2561.method_43471("screen.invillagers.structures.confirm"),
						button -> submit())
				.method_46434(left + (panelWidth + 8) / 2, this.field_22790 - 26,
						(panelWidth - 8) / 2, 20).method_46431());
		search.method_1863(value -> {
			query = value;
			// Matching ignores case and surrounding spaces and checks both the id and the display
			// name, so an empty search matches every choice.
			String needle = value.strip().toLowerCase(Locale.ROOT);
			filtered = choices.stream().filter(id ->
					id.toString().toLowerCase(Locale.ROOT).contains(needle)
							|| name(id).getString().toLowerCase(Locale.ROOT).contains(needle)).toList();
			page = 0;
			// The selection is kept if it is still listed; otherwise the first match is chosen, or
			// none.
			if (!filtered.contains(selected)) selected = filtered.isEmpty() ? null : filtered.get(0);
			refresh();
		});
		refresh();
	}

	private void refresh() {
		// Ceiling division: 25 entries over 12 rows gives (25+11)/12 = 3 pages, and an empty list
		// still counts as one page.
		int pages = Math.max(1, (filtered.size() + rows.size() - 1) / rows.size());
		// Clamps the page after the list or row count changes, so the previous and next buttons
		// cannot go past either end.
		page = Math.max(0, Math.min(page, pages - 1));
		for (int i = 0; i < rows.size(); i++) {
			int index = page * rows.size() + i;
			class_4185 row = rows.get(i);
			// Rows beyond the end of the filtered list are hidden.
			row.field_22764 = index < filtered.size();
			if (row.field_22764) {
				class_2960 id = filtered.get(index);
				String label = (id.equals(selected) ? "> " : "") + name(id).getString();
				row.method_25355(class_2561.method_43470(
						this.field_22793.method_27523(label, panelWidth - 16)));
				row.method_47400(class_7919.method_47407(class_2561.method_43470(id.toString())));
			}
		}
		previous.field_22763 = page > 0;
		next.field_22763 = page + 1 < pages;
		// Confirm needs a selection, no earlier send, the contract stack in either hand, and a
		// connection that can send the payload.
		confirm.field_22763 = selected != null && !sent && holdsContract()
				&& ClientPlayNetworking.canSend(ConfirmStructurePlacementPayload.ID);
	}

	private static class_2561 name(class_2960 id) {
		// Two fortified templates get translated names, and all other ids take their name from
		// VanillaStructureCatalog.
		return switch (id.toString()) {
			case "invillagers:fortified/village_rampart_stone" ->
				class_2561.method_43471("screen.invillagers.structures.stone");
			case "invillagers:fortified/village_rampart_carved" ->
				class_2561.method_43471("screen.invillagers.structures.carved");
			default -> class_2561.method_43470(VanillaStructureCatalog.displayName(id));
		};
	}

	private boolean holdsContract() {
		return this.field_22787.field_1724 != null
				&& (class_1799.method_31577(contract, this.field_22787.field_1724.method_6047())
				|| class_1799.method_31577(contract, this.field_22787.field_1724.method_6079()));
	}

	private void submit() {
		// refresh re-checks every condition first, so a click cannot send after the contract
		// leaves the hand or after an earlier send.
		refresh();
		if (!confirm.field_22763) return;
		sent = true;
		// Disable the button so the request is sent only once.
		confirm.field_22763 = false;
		ClientPlayNetworking.send(new ConfirmStructurePlacementPayload(
				origin, order.name(), corrupted, selected.toString(), rotation, 0));
		method_25419();
	}

	@Override
	public void method_25393() {
		// Close once the player or world is gone.
		if (this.field_22787.field_1724 == null || this.field_22787.field_1687 == null) {
			method_25419();
			return;
		}
		// Refreshing on each tick keeps confirm in step with the player's hands and the network
		// state.
		refresh();
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
		super.method_25394(graphics, mouseX, mouseY, delta);
		graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, 0xFFFFFFFF);
		graphics.method_51427(contract, left, 8);
		graphics.method_27534(this.field_22793, class_2561.method_43469(
				"screen.invillagers.structures.page", page + 1,
				Math.max(1, (filtered.size() + rows.size() - 1) / rows.size())),
				this.field_22789 / 2, pageY + 6, 0xFFFFFFFF);
		if (filtered.isEmpty()) {
			graphics.method_27534(this.field_22793,
					class_2561.method_43471("screen.invillagers.structures.empty"),
					this.field_22789 / 2, 66, 0xFFAAAAAA);
		}
		graphics.method_27534(this.field_22793,
				class_2561.method_43469("screen.invillagers.structures.rotation", rotation * 90),
				this.field_22789 / 2, this.field_22790 - 64, 0xFFFFFFFF);
		if (selected != null) {
			// Dimensions are estimated for the chosen rotation at scale step 0, matching what
			// submit sends.
			int[] size = BuilderLogic.estimateTemplateDimensions(selected, rotation, 0);
			String detail = class_2561.method_43469(
					"screen.invillagers.structures.details", size[0], size[1], size[2],
					origin.method_10263(), origin.method_10264(), origin.method_10260()).getString();
			graphics.method_25300(this.field_22793, this.field_22793.method_27523(detail, panelWidth),
					this.field_22789 / 2, this.field_22790 - 43, 0xFFAAAAAA);
		}
	}

	@Override
	public void method_25419() {
		// Clearing here covers cancel, submit and the tick check, all of which close through this
		// method.
		PlacementPreviewState.clear();
		super.method_25419();
	}

	@Override
	public boolean method_25421() {
		return false;
	}
}
