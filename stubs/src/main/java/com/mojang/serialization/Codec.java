// Stand-in for Mojang's DataFixerUpper Codec: encodes values to, and decodes them from, any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** A failed decode gives an error result, never an exception. */
public interface Codec<A> {
    Codec<Integer> INT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        @Override
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Float> FLOAT = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float input) {
            return DataResult.success(ops.createFloat(input));
        }

        @Override
        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** A map whose keys are stored as strings: the key codec must encode to a string. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                DataResult<Map<String, T>> out = DataResult.success(new LinkedHashMap<>());
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    out = out.flatMap(map -> keyCodec.encodeStart(ops, entry.getKey())
                            .flatMap(ops::getStringValue)
                            .flatMap(key -> valueCodec.encodeStart(ops, entry.getValue()).map(value -> {
                                map.put(key, value);
                                return map;
                            })));
                }
                return out.map(ops::createMap);
            }

            @Override
            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    DataResult<Map<K, V>> out = DataResult.success(new LinkedHashMap<>());
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        // Decoding stops at the first bad entry and gives no partial map, while
                        // DataFixerUpper keeps the entries that decoded as a partial result.
                        out = out.flatMap(map -> keyCodec.parse(ops, ops.createString(entry.getKey()))
                                .flatMap(key -> valueCodec.parse(ops, entry.getValue()).map(value -> {
                                    map.put(key, value);
                                    return map;
                                })));
                    }
                    return out.map(Collections::unmodifiableMap);
                });
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                DataResult<List<T>> out = DataResult.success(new ArrayList<>());
                for (A value : input) {
                    out = out.flatMap(list -> element.encodeStart(ops, value).map(t -> {
                        list.add(t);
                        return list;
                    }));
                }
                return out.map(ops::createList);
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(elements -> {
                    DataResult<List<A>> out = DataResult.success(new ArrayList<>());
                    for (T t : elements) {
                        // The first element that fails ends the decode with only its error, while
                        // DataFixerUpper keeps the elements that decoded as a partial result.
                        out = out.flatMap(list -> element.parse(ops, t).map(value -> {
                            list.add(value);
                            return list;
                        }));
                    }
                    return out.map(Collections::unmodifiableList);
                });
            }
        };
    }

    /** A throw from {@code to} while decoding becomes an error result. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return base.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(value -> {
                    // The catch here differs from DataFixerUpper, whose xmap lets an exception
                    // from to propagate out of the decode call.
                    try {
                        return DataResult.success(to.apply(value));
                    } catch (RuntimeException e) {
                        return DataResult.error(e.toString());
                    }
                });
            }
        };
    }

    /** A required field: decoding fails when it is missing. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> value = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T field = input.get(name);
                return field == null ? DataResult.error("No key " + name) : value.parse(ops, field);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return value.encodeStart(ops, input).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                });
            }
        };
    }

    /** A missing field decodes as the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return input.containsKey(name) ? field.decode(ops, input) : DataResult.success(defaultValue);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return Objects.equals(input, defaultValue) ? DataResult.success(prefix) : field.encode(input, ops, prefix);
            }
        };
    }
}
