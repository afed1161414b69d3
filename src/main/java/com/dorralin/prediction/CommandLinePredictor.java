/*
 * Command-line entry point that passes its arguments unchanged to a batch processor created for a
 * fixed model identifier.
 */
package com.dorralin.prediction;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.BatchProcessor;

public class CommandLinePredictor {
    public static void main(String[] args) {
        new BatchProcessor("dr660e2a3080453d58600f3252").run(args);
    }
}
