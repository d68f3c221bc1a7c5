package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.*;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The profession routine, production and field work systems, run by the village logistics tick. */
class ProfessionSystemsJobsTest {
	@Test
	void aFarmerWorksItsRoutineIntoBreadAndATerrassierDigsItsFieldTarget() {
		Launcher game = Launcher.bootstrap();
		class_1646 farmer = GolemJobsTest.all(game, class_1646.class).getFirst();
		farmer.method_7195(farmer.method_7231().method_16921(class_7923.field_41195.method_46747(class_3852.field_17056)));
		game.tick(200);
		class_2338 center = VillagePersistentState.get(game.overworld).villages().getFirst().center();
		game.overworld.method_8652(center, class_2246.field_10034.method_9564(), 3);
		class_1646 terrassier = GolemJobsTest.all(game, class_1646.class).stream()
				.filter(v -> ProfessionCompat.isTerrassier(v.method_7231().comp_3521())).findFirst().orElseThrow();

		class_2338 dug = null;
		class_1263 chest = (class_1263) game.overworld.method_8321(center);
		for (int t = 0; t < 70 && (dug == null || chest.method_5442()); t++) {
			class_2338 target = ProfessionRoutineSystem.workTarget(terrassier);
			game.tick(20);
			if (dug == null && target != null && game.overworld.method_8320(target).method_26204() != class_2246.field_10219) {
				dug = target;
			}
		}
		assertNotNull(ProfessionRoutineSystem.workTarget(farmer), "the routine keeps the farmer's workstation");
		assertNotNull(dug, "the terrassier broke or paved its grass target");
		assertTrue(java.util.stream.IntStream.range(0, chest.method_5439()).anyMatch(i -> chest.method_5438(i).method_31574(class_1802.field_8229)), "bread in the village chest");
	}
}
