// Stand-in for Minecraft's ServerWorld (Mojang: ServerLevel): a level on the server and its saved data.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3218 {
	private final Map<String, class_2487> savedData = new HashMap<>();
	private class_26 dataStorage = new class_26(savedData);

	public class_26 method_17983() {
		return dataStorage;
	}

	public class_26 getDataStorage() {
		return method_17983();
	}

	/** Writes the level's saved data out and reads it back into a fresh storage, as on a restart. */
	public void reloadSavedData() {
		dataStorage.method_125();
		dataStorage = new class_26(savedData);
	}
}
