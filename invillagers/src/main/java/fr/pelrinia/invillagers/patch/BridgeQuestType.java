/*
 * Lists the bridge quest kinds, each with an id, three mission flags, an objective item, a count
 * range and a danger label. Translation keys are built from the id under "quest.invillagers.", and
 * title and objective wrap those keys as translatable text. byId maps a stored id back to its type
 * and falls back to WOOD_DELIVERY. byEvent maps an event name to a type and falls back to
 * IRON_DELIVERY.
 */
package fr.pelrinia.invillagers.patch;

import net.minecraft.class_1802;

enum BridgeQuestType {
	/**
	 * Constructor arguments in order: id, supply flag, caravan flag, authority-proof flag,
	 * objective item, minimum count, maximum count and danger label.
	 */
	WOOD_DELIVERY("wood_delivery", true, false, false, class_1802.OAK_LOG, 16, 96, "medium"),
	STONE_DELIVERY("stone_delivery", true, false, false, class_1802.COBBLESTONE, 16, 96, "medium"),
	IRON_DELIVERY("iron_delivery", true, false, true, class_1802.IRON_INGOT, 4, 24, "high"),
	CHIEF_MESSAGE("chief_message", false, false, true, class_1802.PAPER, 1, 1, "low"),
	CARAVAN_RETURN("caravan_return", false, true, false, class_1802.CHEST, 1, 2, "high");

	private final String id;
	private final boolean supplyMission;
	private final boolean caravanMission;
	private final boolean authorityProof;
	private final net.minecraft.class_1792 objectiveItem;
	private final int minCount;
	private final int maxCount;
	private final String baseDanger;

	BridgeQuestType(String id, boolean supplyMission, boolean caravanMission, boolean authorityProof, net.minecraft.class_1792 objectiveItem, int minCount, int maxCount, String baseDanger) {
		this.id = id;
		this.supplyMission = supplyMission;
		this.caravanMission = caravanMission;
		this.authorityProof = authorityProof;
		this.objectiveItem = objectiveItem;
		this.minCount = minCount;
		this.maxCount = maxCount;
		this.baseDanger = baseDanger;
	}

	String id() {
		return id;
	}

	boolean supplyMission() {
		return supplyMission;
	}

	boolean caravanMission() {
		return caravanMission;
	}

	boolean authorityProof() {
		return authorityProof;
	}

	net.minecraft.class_1792 objectiveItem() {
		return objectiveItem;
	}

	int minCount() {
		return minCount;
	}

	int maxCount() {
		return maxCount;
	}

	String baseDanger() {
		return baseDanger;
	}

	String titleKey() {
		// For example, IRON_DELIVERY yields "quest.invillagers.iron_delivery.title".
		return "quest.invillagers." + id + ".title";
	}

	String objectiveKey() {
		return "quest.invillagers." + id + ".objective";
	}

	String translationKey() {
		return "quest.invillagers." + id;
	}

	net.minecraft.class_2561 title() {
		return net.minecraft.class_2561.translatable(titleKey());
	}

	net.minecraft.class_2561 objective() {
		return net.minecraft.class_2561.translatable(objectiveKey());
	}

	/**
	 * The match is exact and case-sensitive, and a null id never throws because equals is called
	 * on the stored id.
	 */
	static BridgeQuestType byId(String id) {
		for (BridgeQuestType type : values()) {
			if (type.id.equals(id)) {
				return type;
			}
		}
		return WOOD_DELIVERY;
	}

	static BridgeQuestType byEvent(String eventType) {
		// A null event becomes "" and names are lowercased, so "FIRE" maps to WOOD_DELIVERY, while
		// "" and unlisted events fall to IRON_DELIVERY.
		return switch (eventType == null ? "" : eventType.toLowerCase(java.util.Locale.ROOT)) {
			case "material_shortage", "fire", "contamination", "famine" -> WOOD_DELIVERY;
			case "route_cut", "regional_emergency", "outpost_attacked" -> STONE_DELIVERY;
			case "convoy_lost" -> CARAVAN_RETURN;
			case "succession_crisis" -> CHIEF_MESSAGE;
			default -> IRON_DELIVERY;
		};
	}
}
