/*
 * ExecutionParams that carries only a transform name and raw arguments for display, and reports no
 * Execution.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.rolling;

import java.util.Map;

public class PrintableExecution extends ExecutionParams {

    Map<String, Object> arguments;
    String transformName;

    public PrintableExecution(String name, String transformName, Map<String, Object> arguments) {
        super(name);
        this.arguments = arguments;
        this.transformName = transformName;
    }

    @Override
    public Execution getExecution() {
        return null;
    }

    @Override
    public String toString() {
        // Prints, for example, "lag: f1 <- {k=1.0}", where the base toString would give only
        // "null".
        return transformName + ": " + getFeatureName() + " <- " + arguments;
    }
}
