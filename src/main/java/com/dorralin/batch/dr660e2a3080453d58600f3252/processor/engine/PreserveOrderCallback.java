package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;

import java.util.Map;
import java.util.TreeMap;

/**
 * {@link IScorer} returns results potentially in any order, this callback is
 * a proxy that buffers out of order messages until they can be released in the
 * right order.
 */
class PreserveOrderCallback implements ICallback {

    private final TreeMap<Integer, Message> bufferedResults = new TreeMap<>();
    private int stateIndex;
    private final ICallback callback;

    public PreserveOrderCallback(ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void callback(Message message) {
        int cachedStateIndex = stateIndex;
        Integer index = message.getChunkIndex();
        Message messageToProcess = message;
        // Drains in chunk order: delivers this message if it is the next expected index, then
        // keeps releasing buffered messages while their indices continue the sequence. With
        // stateIndex 2 and chunks 3 and 4 buffered, arrival of chunk 2 releases 2, 3 and 4.
        while (stateIndex == index) {
            callback.callback(messageToProcess);
            stateIndex++;
            bufferedResults.remove(index);
                Map.Entry<Integer, Message> entry = bufferedResults.firstEntry();
            if (entry == null) {
                break;
            }
            index = entry.getKey();
            messageToProcess = entry.getValue();
        }
        // If nothing was released, this message came early and is buffered under its own index
        // until the gap before it fills.
        if (cachedStateIndex == stateIndex) {
            bufferedResults.put(index, message);
        }
    }
}
