/*
 * Holds the connector list as plain serializable data. Each ConnectorSettings keeps its options as
 * strings; the typed setters convert when writing, and the getters fall back to "" or false for
 * missing keys.
 */
package com.lorbefen.homegenie.core.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Application settings stored by StorageHelper: the list of configured connectors.
 */
public class Settings implements Serializable
{
    private static final long serialVersionUID = 3418836710295128406L;

    public ArrayList<ConnectorSettings> connectors = new ArrayList<>();

    /**
     * Settings of one connector. className names the ServiceConnector class to instantiate; an
     * empty one stands for the default connector. Options are kept as strings by key.
     */
    public static class ConnectorSettings implements Serializable
    {
        private static final long serialVersionUID = -5630972418355037719L;

        public String serviceId;
        public String name;
        public String description;
        public String className = "";

        private final HashMap<String, String> options = new HashMap<>();

        /**
         * Returns "" for a key that was never set.
         */
        public String getString(String key)
        {
            String value = options.get(key);
            // Also gives "" after set(key, null), because the map then holds null for the key.
            return value != null ? value : "";
        }

        /**
         * Returns false for a key that was never set.
         */
        public boolean getBool(String key)
        {
            // parseBoolean ignores case and is true only for "true": null, "yes" and "1" all give
            // false.
            return Boolean.parseBoolean(options.get(key));
        }

        public ConnectorSettings set(String key, String value)
        {
            options.put(key, value);
            return this;
        }

        public ConnectorSettings set(String key, boolean value)
        {
            // Stores "true" or "false", which getBool reads back unchanged.
            options.put(key, String.valueOf(value));
            return this;
        }
    }
}
