/*
 * Holds one transform's name, its parent and raw arguments. The third argument gives its type
 * code.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

public class DRTransform {

    public String name;

    public String parent;

    public Object[] args;

    public int getTransformationEnum() {
        // The third argument must be a Double. Its fractional part is dropped.
        return ((Double) args[2]).intValue();
    }
}
