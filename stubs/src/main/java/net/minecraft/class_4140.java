// Stand-in for Minecraft's MemoryModuleType: the key of one kind of brain memory.
package net.minecraft;

/**
 * Keys are plain objects outside any registry; the game's golem memory holds a Boolean, not a game
 * time.
 */
public class class_4140<U> {
	public static final class_4140<class_4208> field_18438 = new class_4140<>("home");
	public static final class_4140<class_4208> field_18439 = new class_4140<>("job_site");
	public static final class_4140<class_4208> field_25160 = new class_4140<>("potential_job_site");
	public static final class_4140<class_4208> field_18440 = new class_4140<>("meeting_point");
	public static final class_4140<class_4142> field_18445 = new class_4140<>("walk_target");
	public static final class_4140<class_1282> field_18451 = new class_4140<>("hurt_by");
	public static final class_4140<class_1309> field_18453 = new class_4140<>("nearest_hostile");
	public static final class_4140<java.util.List<class_1309>> field_18441 = new class_4140<>("mobs");
	/** The game time a golem was last seen. */
	public static final class_4140<Long> GOLEM_DETECTED_RECENTLY = new class_4140<>("golem_detected_recently");
	private final String name;

	private class_4140(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
