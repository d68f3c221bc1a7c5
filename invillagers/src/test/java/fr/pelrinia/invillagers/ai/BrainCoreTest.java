/*
 * Exercises BrainCore's game-free decision pieces: faction policies choosing idle and combat goals
 * and deciding retreat, the task manager's interrupt, resume and complete cycle, the task board's
 * claims and the stuck watcher.
 */
package fr.pelrinia.invillagers.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BrainCoreTest {
	@Test
	void factionPoliciesChooseGoalsAndRetreat() {
		BrainCore.FactionPolicy village = BrainCore.policy(BrainCore.Faction.VILLAGE);
		BrainCore.FactionPolicy illager = BrainCore.policy(BrainCore.Faction.ILLAGER);
		// The village idle goal flips between PATROL and REST on the first flag; the illager
		// combat goal flips from RAID to FLANK between 3 and 4 in the second argument.
		assertEquals(BrainCore.Goal.PATROL, village.idle(true, true));
		assertEquals(BrainCore.Goal.REST, village.idle(false, true));
		assertEquals(BrainCore.Goal.FLANK, illager.combat(false, 4));
		assertEquals(BrainCore.Goal.RAID, illager.combat(false, 3));
		assertTrue(village.retreat(1.0, 1.0, 5.0, false));
		// The same arguments make a village unit retreat but not an illager, so retreat rules
		// differ by faction.
		assertTrue(village.retreat(0.9, 17.0, 10.0, true));
		assertFalse(illager.retreat(0.9, 17.0, 10.0, true));
	}

	@Test
	void interruptSuspendsAndResumeRestores() {
		BrainCore.Memory memory = new BrainCore.Memory();
		BrainCore.GoalPlanner.harvest(memory, 10L, 20L, 0L);
		BrainCore.Task work = memory.current;
		// The interrupt suspends the harvest task instead of dropping it; resume brings back the
		// same instance, and completing it moves on to DELIVER.
		BrainCore.TaskManager.interrupt(memory, new BrainCore.Task(BrainCore.Goal.RETREAT, 5L, 1L));
		assertEquals(BrainCore.Status.SUSPENDED, work.status);
		BrainCore.TaskManager.resume(memory, 9L);
		assertSame(work, memory.current);
		assertEquals(BrainCore.Status.RUNNING, work.status);
		BrainCore.TaskManager.complete(memory, 12L);
		assertEquals(BrainCore.Goal.DELIVER, memory.current.goal);
	}

	@Test
	void taskBoardLeasesAndStuckWatcher() {
		BrainCore.TaskBoard board = new BrainCore.TaskBoard();
		assertTrue(board.claim("build", 1L, "a", 0L));
		// Another holder is refused at tick 199 and accepted at 200, so a claim made at tick 0
		// holds for 200 ticks.
		assertFalse(board.claim("build", 1L, "b", 199L));
		assertTrue(board.claim("build", 1L, "b", 200L));
		BrainCore.StuckWatcher watcher = new BrainCore.StuckWatcher();
		assertFalse(watcher.sample(0, 0, 0, 0L, true));
		// A 0.1 move does not count as progress: the watcher stays quiet at tick 79 and reports
		// stuck at tick 80.
		assertFalse(watcher.sample(0.1, 0, 0, 79L, true));
		assertTrue(watcher.sample(0.1, 0, 0, 80L, true));
	}
}
