/*
 * Behaves exactly like Clipper, under a distinct class name.
 */
package com.dorralin.transformers.dr660e2a3080453d58600f3252;

public class Clipper2 extends Clipper {

    public Clipper2() {
        super();
    }
}
