/*
 * Subscription point where handlers are added, removed with a boolean result, and listed as a set,
 * so each handler appears once in the listing.
 */
package com.dorralin.prediction;

import java.util.Set;

public interface Event<T extends EventInfo> {
    void subscribe(EventHandler<T> eventHandler);
    boolean unsubscribe(EventHandler<T> eventHandler);
    Set<EventHandler<T>> getSubscribers();
}
