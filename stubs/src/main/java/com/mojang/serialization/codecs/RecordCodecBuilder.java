// Stand-in for Mojang's DataFixerUpper RecordCodecBuilder: a codec for a record, built from its fields.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record O: how to read it from O, and how it is stored. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    /** {@code create(i -> i.group(field, ...).apply(i, Record::new))}. */
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec.codec();
    }

    private <T> DataResult<Map<String, T>> encodeField(O record, DynamicOps<T> ops, Map<String, T> prefix) {
        return codec.encode(getter.apply(record), ops, prefix);
    }

    /** The whole record: its fields in order, and the constructor that takes their values. */
    private static <O> RecordCodecBuilder<O, O> record(List<RecordCodecBuilder<O, ?>> fields,
                                                      Function<Object[], O> constructor) {
        return of(Function.identity(), new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                DataResult<Object[]> out = DataResult.success(new Object[fields.size()]);
                for (int i = 0; i < fields.size(); i++) {
                    int index = i;
                    // A failing field ends the decode here and later fields are not tried, so only
                    // one error is reported; DataFixerUpper decodes every field and joins all
                    // their errors.
                    out = out.flatMap(values -> fields.get(index).codec.decode(ops, input).map(value -> {
                        values[index] = value;
                        return values;
                    }));
                }
                return out.map(constructor);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                DataResult<Map<String, T>> out = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    out = out.flatMap(map -> field.encodeField(input, ops, map));
                }
                return out;
            }
        });
    }

    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * This stub has only two- and five-field groups, while DataFixerUpper's Instance offers
         * group for one up to sixteen fields.
         */
        public <F1, F2> Fields2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new Fields2<>(f1, f2);
        }

        public <F1, F2, F3, F4, F5> Fields5<O, F1, F2, F3, F4, F5> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new Fields5<>(f1, f2, f3, f4, f5);
        }
    }

    public static final class Fields2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Fields2(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            this.fields = List.of(f1, f2);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return record(fields, v -> constructor.apply((F1) v[0], (F2) v[1]));
        }
    }

    public static final class Fields5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        private Fields5(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3,
                        RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            this.fields = List.of(f1, f2, f3, f4, f5);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
            return record(fields, v -> constructor.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    public interface Function5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }
}
