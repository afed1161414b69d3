/*
 * Exposes a predictor's score event, where handlers subscribe.
 */
package com.dorralin.prediction;

public interface IEventProvider<ScoreEventT extends EventInfo> {
    Event<ScoreEventT> getScoreEvent();
}
