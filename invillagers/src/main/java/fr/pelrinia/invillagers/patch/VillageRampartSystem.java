/*
 * Queues fortified rampart modules through VillageConstructionSystem, either one module per
 * ordered section or four modules around a village center, picking from the two TEMPLATES entries.
 */
package fr.pelrinia.invillagers.patch;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

public final class VillageRampartSystem {
	public static final List<class_2960> TEMPLATES = List.of(
			class_2960.method_60655("invillagers", "fortified/village_rampart_stone"),
			class_2960.method_60655("invillagers", "fortified/village_rampart_carved"));
	private VillageRampartSystem() { }

	public static boolean isRampart(class_2960 template) { return TEMPLATES.contains(template); }
	/**
	 * floorMod keeps any rotation, even a negative one, in 0..3, so -1 picks index 3; the result
	 * reports whether queueTemplate returned a value.
	 */
	public static boolean queue(class_3218 world, class_2338 center, class_2338 origin, String key,
			class_2960 template, int rotation) {
		return VillageConstructionSystem.queueTemplate(world, key, center, origin,
				template, class_2470.values()[Math.floorMod(rotation, 4)], class_2415.field_11302).isPresent();
	}

	/** Met en file un module de rempart choisi d'apres la position de la section. */
	public static boolean order(class_3218 world, class_2338 center, class_2338 section, boolean corrupted, int rotation) {
		String village = VillageConstructionSystem.villageKey(world, center, corrupted);
		// The index is x plus z modulo the template count, so a section at x=-3, z=0 gets index 1,
		// the carved module.
		int index = Math.floorMod(section.method_10263() + section.method_10260(), TEMPLATES.size());
		return queue(world, center, section, village + ":rampart-order:" + section.method_10063(),
				TEMPLATES.get(index), rotation);
	}

	/** Planifie un module de rempart de chaque cote du centre. */
	public static void planVillage(class_3218 world, String village, class_2338 center) {
		class_2338[] sections = {
				new class_2338(0, 0, -30), new class_2338(30, 0, 0), new class_2338(0, 0, 30),
				new class_2338(-30, 0, 0)
		};
		// Module i alternates the stone and carved templates and uses rotation (i+2)%4, which
		// gives 2, 3, 0, 1 for the four offsets; the keys end in 0 to 3.
		for (int i = 0; i < sections.length; i++) {
			queue(world, center, center.method_10081(sections[i]), village + ":rampart-module:" + i,
					TEMPLATES.get(i % TEMPLATES.size()), (i + 2) % 4);
		}
	}
}
