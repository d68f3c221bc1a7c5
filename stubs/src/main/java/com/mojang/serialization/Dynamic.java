// Stand-in for DataFixerUpper's Dynamic: a value together with the format (ops) it is written in.
package com.mojang.serialization;

/**
 * Only getValue and convert; DataFixerUpper's Dynamic also reads fields and values.
 */
public final class Dynamic<T> {
	private final DynamicOps<T> ops;
	private final T value;

	public Dynamic(DynamicOps<T> ops, T value) {
		this.ops = ops;
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
		return new Dynamic<>(outOps, ops.convertTo(outOps, value));
	}
}
