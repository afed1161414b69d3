package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Library settings under environment-style keys (MLOPS_...). The settings start from the
 * MLOPS_ variables of the process environment; values set later override them. Values are kept
 * as text and parsed when read, by the type of the default the reader gives.
 */
public class MappedConfig {
    private static final String KEY_PREFIX = "MLOPS_";

    private final Map<String, String> values = new HashMap<>();

    public MappedConfig() {
        // Only a snapshot: later changes to the environment are not seen.
        this(System.getenv());
    }

    MappedConfig(Map<String, String> environment) {
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            // Other variables are ignored. Keys given to setValue need no prefix.
            if (entry.getKey().startsWith(KEY_PREFIX)) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets a value; a null value removes the key.
     */
    public void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public boolean hasConfigKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Returns the value of the key parsed by the type of the default (Boolean, Integer or String),
     * or the default when the key is not set. For example "20" with default 10 gives 20.
     *
     * @throws DRInvalidValue if the value does not parse as that type
     */
    @SuppressWarnings("unchecked")
    public <T> T getValueWithDefault(String key, T defaultValue) throws DRInvalidValue {
        String value = values.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Whitespace is trimmed only when read. " 20 " gives 20 for an Integer default.
        value = value.trim();
        // A null default returns the raw text, which is why callers pass (String) null.
        if (defaultValue == null || defaultValue instanceof String) {
            return (T) value;
        }
        if (defaultValue instanceof Boolean) {
            // Anything but "true" (any case) gives false, so a misspelled value silently reads as
            // false.
            return (T) Boolean.valueOf(Boolean.parseBoolean(value));
        }
        if (defaultValue instanceof Integer) {
            try {
                return (T) Integer.valueOf(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new DRInvalidValue("Invalid integer value '" + value + "' for " + key);
            }
        }
        // Long or Double defaults fail on read, but only when the key is set.
        throw new DRInvalidValue("Unsupported type " + defaultValue.getClass().getSimpleName() + " for " + key);
    }
}
