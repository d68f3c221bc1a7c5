// Stand-in for Minecraft's Identifier (Mojang: Identifier / ResourceLocation): a namespace:path id.
package net.minecraft;

public final class class_2960 implements Comparable<class_2960> {
	private final String namespace;
	private final String path;

	private class_2960(String namespace, String path) {
		if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
			// Throws IllegalArgumentException here, unlike Minecraft, whose invalid ids throw its
			// own InvalidIdentifierException.
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
		}
		this.namespace = namespace;
		this.path = path;
	}

	public static class_2960 method_60655(String namespace, String path) {
		return new class_2960(namespace, path);
	}

	/** Reads "namespace:path"; an id with no colon is in the minecraft namespace. */
	public static class_2960 method_60654(String id) {
		int colon = id.indexOf(':');
		// A leading colon leaves an empty namespace, which fails the check, unlike Minecraft,
		// which reads ":stone" as minecraft:stone.
		return colon < 0 ? new class_2960("minecraft", id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
	}

	public static class_2960 parse(String id) {
		return method_60654(id);
	}

	public static class_2960 fromNamespaceAndPath(String namespace, String path) {
		return method_60655(namespace, path);
	}

	public static class_2960 withDefaultNamespace(String path) {
		return new class_2960("minecraft", path);
	}

	public static class_2960 method_60656(String path) {
		return withDefaultNamespace(path);
	}

	/** Like parse, but answers null for an invalid id. */
	public static class_2960 method_12829(String id) {
		try {
			return method_60654(id);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public String method_12836() {
		return namespace;
	}

	public String method_12832() {
		return path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof class_2960 id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(class_2960 other) {
		int byPath = path.compareTo(other.path);
		return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
