/*
 * Checks that BrainMemoryStore encodes per-UUID memories to text and decodes them back with home
 * and the current task's goal and target intact. Decoding works record by record: a task without a
 * goal becomes null, a record with an unparsable uuid does not stop the others, and a record with
 * a later version is written back out unchanged. Input that is not an array decodes to an empty
 * store.
 */
package fr.pelrinia.invillagers.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pelrinia.invillagers.ai.BrainCore;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class BrainMemoryStoreTest {
	@Test
	void encodedMemoriesReadBack() {
		BrainMemoryStore store = new BrainMemoryStore();
		UUID id = UUID.randomUUID();
		BrainCore.Memory memory = store.of(id);
		memory.home = 77L;
		memory.current = new BrainCore.Task(BrainCore.Goal.BUILD, 12L, 3L);
		BrainCore.Memory read = BrainMemoryStore.decode(store.encode()).of(id);
		assertEquals(77L, read.home);
		assertEquals(BrainCore.Goal.BUILD, read.current.goal);
		assertEquals(12L, read.current.target);
	}

	@Test
	void corruptOrFutureRecordsDoNotBreakTheRest() {
		UUID good = UUID.randomUUID();
		String text = "[{\"uuid\":\"" + good + "\",\"home\":5,\"current\":{\"status\":\"RUNNING\"}},"
				+ "{\"uuid\":\"not-a-uuid\"},{\"uuid\":\"" + UUID.randomUUID() + "\",\"version\":2}]";
		BrainMemoryStore store = BrainMemoryStore.decode(text);
		BrainCore.Memory memory = store.of(good);
		assertEquals(5L, memory.home);
		assertNull(memory.current, "a task without a goal is dropped");
		assertTrue(store.encode().contains("\"version\":2"), "a future-version record is kept as written");
		assertEquals("[]", BrainMemoryStore.decode("{oops").encode());
	}
}
