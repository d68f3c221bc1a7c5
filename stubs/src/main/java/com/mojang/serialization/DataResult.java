// Stand-in for DataFixerUpper's DataResult: a decoded or encoded value, or the error that stopped it.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	private final Supplier<String> error;

	private DataResult(R value, Supplier<String> error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	/**
	 * Errors here carry no partial result, unlike the library's DataResult, whose errors can hold
	 * one that map and flatMap carry along.
	 */
	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public boolean isSuccess() {
		return error == null;
	}

	public Optional<R> result() {
		return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
	}

	public Optional<String> errorMessage() {
		return isSuccess() ? Optional.empty() : Optional.of(error.get());
	}

	public R getOrThrow() {
		if (!isSuccess()) {
			throw new IllegalStateException(error.get());
		}
		return value;
	}

	public <U> DataResult<U> map(Function<? super R, ? extends U> mapper) {
		return isSuccess() ? success(mapper.apply(value)) : error(error);
	}

	public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> mapper) {
		return isSuccess() ? mapper.apply(value) : error(error);
	}
}
