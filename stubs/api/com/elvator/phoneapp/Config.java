package com.elvator.phoneapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host app's settings store (the real host supplies it at run time), kept in
 * memory.
 */
public class Config {

    private static final Config INSTANCE = new Config();

    final Map<String, Object> values = new HashMap<>();

    public static Config getInstance() {
        return INSTANCE;
    }

    public boolean GBool(String key, boolean defValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defValue;
    }

    public boolean PBool(String key, boolean value) {
        values.put(key, value);
        return true;
    }

    public String GString(String key, String defValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defValue;
    }

    public boolean PString(String key, String value) {
        values.put(key, value);
        return true;
    }
}
