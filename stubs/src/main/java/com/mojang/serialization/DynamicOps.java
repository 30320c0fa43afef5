// Stand-in for Mojang's DataFixerUpper DynamicOps: how codecs build and read one serialized format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Reads give an error result when the value is not of the asked kind. */
public interface DynamicOps<T> {
    T createInt(int value);

    T createFloat(float value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(List<T> elements);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
