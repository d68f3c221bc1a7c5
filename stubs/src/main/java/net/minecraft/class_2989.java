// Stand-in for Minecraft's ServerAdvancementLoader: the advancements found under data/<namespace>/advancement/ on the classpath.
package net.minecraft;

public class class_2989 {
	/** The advancement with this id, or null when no data file defines it. */
	public class_8779 method_12896(class_2960 id) {
		String path = "data/" + id.method_12836() + "/advancement/" + id.method_12832() + ".json";
		return class_2989.class.getClassLoader().getResource(path) != null ? new class_8779(id) : null;
	}
}
