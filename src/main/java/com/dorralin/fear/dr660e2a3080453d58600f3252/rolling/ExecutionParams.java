/*
 * Base for per-feature execution settings. It holds the output feature name, lets subclasses
 * report their Execution, and prints that constant, or "null" when it is null.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling;

import java.io.Serializable;

public abstract class ExecutionParams implements Serializable {

    private static final long serialVersionUID = 1;

    private final String name;

    protected ExecutionParams(final String name) {
        this.name = name;
    }

    public abstract Execution getExecution();

    public String getFeatureName() {
        return name;
    }

    @Override
    public String toString() {
        return String.valueOf(getExecution());
    }
}
