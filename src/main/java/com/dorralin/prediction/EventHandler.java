/*
 * Callback that is given one event info object for each event it handles.
 */
package com.dorralin.prediction;

public interface EventHandler<T extends EventInfo> {
    void handle(T event);
}
