/*
 * Describes one transform by name, parent and raw arguments. getTransformationEnum reads the third
 * argument as a Double and truncates it to an int id, so 600.0 gives 600.
 */
package com.dorralin.fear.v1_4_26.params;

import java.io.Serializable;

/**
 * Transform object describes the operated transformation.
 *
 */
public class DRTransform implements Serializable {
    public String name;
    public String parent;
    public Object[] args;

    public int getTransformationEnum() {
        return ((Double) args[2]).intValue();
    }
}
