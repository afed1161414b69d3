/*
 * Checks that MappedConfig keeps only the known MLOPS keys from an environment map, lets setValue
 * override them, and parses each value by the type of the default it is read with. A value that
 * cannot be parsed fails when it is read, not when it is set.
 */
package com.dorralin.mlops.common.config;

import com.dorralin.mlops.common.exceptions.DRInvalidValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MappedConfigTest {

    @Test
    void environmentValuesAreOverriddenAndParsedByTheDefaultsType() throws Exception {
        Map<String, String> environment = new HashMap<>();
        environment.put("MLOPS_REPORT_QUEUE_LIST_SIZE", "20");
        environment.put("MLOPS_DEPLOYMENT_ID", "from-env");
        environment.put("PATH", "/bin");
        MappedConfig config = new MappedConfig(environment);

        // PATH is not a known key, so it is dropped.
        assertFalse(config.hasConfigKey("PATH"));
        // The Integer default makes "20" parse as an int, and the default 10000 is not used.
        assertEquals(20, (int) config.getValueWithDefault("MLOPS_REPORT_QUEUE_LIST_SIZE", 10000));
        config.setValue("MLOPS_DEPLOYMENT_ID", "set");
        assertEquals("set", config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", ""));
        config.setValue("MLOPS_ASYNC_REPORTING", "TRUE");
        // The Boolean default makes "TRUE" parse as true.
        assertEquals(true, config.getValueWithDefault("MLOPS_ASYNC_REPORTING", false));
        // An absent key returns its default.
        assertEquals(7, (int) config.getValueWithDefault("MLOPS_REPORT_QUEUE_NUM_LISTS", 7));

        config.setValue("MLOPS_REPORT_QUEUE_LIST_SIZE", "many");
        // The bad value is accepted by setValue and only rejected when read as an integer.
        assertThrows(DRInvalidValue.class, () -> config.getValueWithDefault("MLOPS_REPORT_QUEUE_LIST_SIZE", 10000));
    }
}
