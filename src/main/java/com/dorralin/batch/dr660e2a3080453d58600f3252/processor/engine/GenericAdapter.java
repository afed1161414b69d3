/*
 * Scores a whole chunk of rows in one call to the generic predictor and returns the results as a
 * new Message; it never scores row by row. process passes the request's input to scoreToMap and
 * copies the returned list of row maps into an ArrayList. It then builds the reply from the same
 * input, chunk index, row index and last flag, with an empty list and null as the final two
 * arguments. The per-row predict hook always throws, and score names are the predictor's class
 * labels.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IGenericPredictor;
import com.dorralin.prediction.TimeSeriesOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class GenericAdapter extends AbstractAdapter<IGenericPredictor>{

    public GenericAdapter(IGenericPredictor predictor,
                          Logger logger,
                          TimeSeriesOptions tsOptions,
                          String dateFormat,
                          String predName,
                          int chunkSize,
                          Set<String> passthroughColumns,
                          ExplanationParams params)
    {
        super(predictor, logger, chunkSize, passthroughColumns, params);
    }

    @Override
    public Message process(Message requestMessage) {
        List<LinkedHashMap<String, ?>> scores = predictor.scoreToMap(requestMessage.getInput());

        ArrayList<LinkedHashMap<String, ?>> result = new ArrayList<>(scores);

        // Chunk index, row index and the last flag are carried over unchanged so that consumers
        // keyed on chunk index, such as the order-preserving callback, still match results to
        // requests.
        return new Message(requestMessage.getInput(),
                result,
                requestMessage.getChunkIndex(),
                requestMessage.getRowIndex(),
                requestMessage.isLast(),
                new ArrayList(),
                null);
    }

    /**
    * Supporting the full chunk mode only thus this method should not be reachable in the regular flow.
    */
    @Override
    protected ScoreAdapter<Map<String, ?>> predict(LinkedHashMap<String, ?> row) {
        throw new UnsupportedOperationException("Should not process row by row");
    }

    /**
    * For the Generic predictor the score names are its class labels.
    */
    @Override
    protected String[] retrieveScoreNames() {
        return predictor.getClassLabels();
    }
}
