/*
 * Stores untyped values by key for Java serialization. Typed reads fall back to a default whenever
 * the stored value has another type.
 */
package com.lorbefen.homegenie.core.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Key/value store written with Java serialization, so every value must be Serializable.
 */
public class SerializableSettings implements Serializable
{
    private static final long serialVersionUID = -1257093376602519868L;

    private final HashMap<String, Object> values = new HashMap<>();

    public SerializableSettings set(String key, Object value)
    {
        // Overwrites any earlier value for the key and returns this, so calls can be chained.
        values.put(key, value);
        return this;
    }

    /**
     * Returns null for a key that was never set.
     */
    public Object get(String key)
    {
        return values.get(key);
    }

    /**
     * Returns defaultValue when the key is not set to a Boolean.
     */
    public boolean getBool(String key, boolean defaultValue)
    {
        Object value = values.get(key);
        // A stored "true" string, or a missing key, both give defaultValue.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
