package com.dorralin.transformers.v1_4_26;

/**
 * Same parameters and behavior as Clipper under a separate type name.
 */
public class Clipper2 extends Clipper {

    public Clipper2() {
        super();
    }
}
