/*
 * Forwards result messages to the wrapped callback in chunk-index order, starting at 0. A message
 * that arrives ahead of the expected index is held in a sorted map. When the expected message
 * arrives, it is forwarded together with every buffered successor that has a consecutive index.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.ICallback;
import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;

import java.util.Map;
import java.util.TreeMap;

class PreserveOrderCallback implements ICallback {

    private final TreeMap<Integer, Message> bufferedResults = new TreeMap<>();
    private int stateIndex;
    private final ICallback callback;

    public PreserveOrderCallback(final ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void callback(final Message message) {
        // Kept so the method can tell afterwards whether anything was forwarded on this call.
        int cachedStateIndex = stateIndex;
        Integer index = message.getChunkIndex();
        Message messageToProcess = message;
        // Example: arrivals 1, 2, 0. Messages 1 and 2 are buffered. On 0 the loop forwards 0, then
        // takes the first buffered entries 1 and 2 and forwards them too, leaving stateIndex at 3.
        // It stops early at a gap in the indexes.
        while (stateIndex == index) {
            callback.callback(messageToProcess);
            stateIndex++;

            // For the message that just arrived this removes nothing, because it was never
            // buffered.
            bufferedResults.remove(index);
            // grab the next one to process
            Map.Entry<Integer, Message> entry = bufferedResults.firstEntry();
            if (entry == null) {
                break;
            }
            index = entry.getKey();
            messageToProcess = entry.getValue();
        }

        // Nothing was forwarded, so this message is ahead of the expected one; index still holds
        // its own chunk index here.
        if (cachedStateIndex == stateIndex) {
            bufferedResults.put(index, message);
        }
    }
}
