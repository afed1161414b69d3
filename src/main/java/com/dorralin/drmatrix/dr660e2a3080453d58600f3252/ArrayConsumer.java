/*
 * Callback that receives one array entry as its row, column and value.
 */
package com.dorralin.drmatrix.dr660e2a3080453d58600f3252;

@FunctionalInterface
public interface ArrayConsumer {
    void accept(int row, int col, double value);
}
