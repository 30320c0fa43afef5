// Stand-in for Mojang's DataFixerUpper DataResult: a decoded or encoded value, or the error that stopped it.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(String message) {
        return new DataResult<>(null, message);
    }

    /** The value, or empty when this is an error. */
    public Optional<R> result() {
        return error == null ? Optional.of(result) : Optional.empty();
    }

    /** The error message, or empty on success. */
    public Optional<String> error() {
        return Optional.ofNullable(error);
    }

    public <R2> DataResult<R2> map(Function<? super R, ? extends R2> function) {
        return error == null ? success(function.apply(result)) : error(error);
    }

    public <R2> DataResult<R2> flatMap(Function<? super R, DataResult<R2>> function) {
        return error == null ? function.apply(result) : error(error);
    }
}
