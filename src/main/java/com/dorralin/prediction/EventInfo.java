/*
 * Carries the sender of an event, typed by the sender parameter.
 */
package com.dorralin.prediction;

public interface EventInfo<SenderT> {
    SenderT getSender();
}
