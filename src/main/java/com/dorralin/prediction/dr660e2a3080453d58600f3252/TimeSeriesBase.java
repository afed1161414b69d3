/*
 * Holds the time-series settings of a model, parsed once from its model-info map, and converts
 * batches of map rows to Row objects for scoring. Each setting is null when the model info or its
 * key is absent.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class TimeSeriesBase extends PredictorBase<TimeSeriesPredictor, TimeSeriesRegressionScoreEventInfo> {

    protected final Map.Entry<Integer, String> timeStep;
    // fdw is nullable and holds the absolute window bounds as (smaller, larger), e.g. fdw = -3,2 gives Pair<2,3>
    protected final Map.Entry<Integer, Integer> fdw;
    // fw is nullable and holds (minimum forecast window value, maximum forecast window value), e.g. fw = 3,5 gives Pair<3,5>
    protected final Map.Entry<Integer, Integer> fw;
    /**
     * Field initializers run after the superclass constructor returns, so modelInfo is already set
     * when these two lookups execute.
     */
    protected final String dateColumnName = getModelInfoItem("Date-Index-Field");
    protected final String seriesIdColumnName = getModelInfoItem("Series-ID-Column");
    protected final String dateFormat;


    protected TimeSeriesBase(TimeSeriesPredictor predictor) {
        super(predictor);

        timeStep = getTimeStep(getModelInfoItem("Time-Step"));
        fdw = getPositiveWindow(getModelInfoItem("Feature-Derivation-Window"));
        fw = getPositiveWindow(getModelInfoItem("Forecast-Window"));
        dateFormat = getModelInfoItem("Date-Format");

    }

    /**
     * Keeps input order, so the Row at each index comes from the map at the same index.
     */
    protected ArrayList<Row> extractRows(ArrayList<Map<String, ?>> inputs) {
        ArrayList<Row> result = new ArrayList<>(inputs.size());
        for (Map<String, ?> in : inputs) {
            result.add(extractFeatures(in));
        }
        return result;
    }

    /**
     * Drops the first and last characters as brackets, splits on commas and stores absolute values
     * smallest first; for example "[-24,0]" becomes (0, 24). Values must carry no spaces because
     * parseInt receives them untrimmed.
     */
    private Map.Entry<Integer, Integer> getPositiveWindow(String stringRepresentation) {
        if (stringRepresentation == null) {
            return null;
        }
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
        String[] fdwValues = stringRepresentation.split(",");
        int firstValue = Math.abs(Integer.parseInt(fdwValues[0]));
        int secondValue = Math.abs(Integer.parseInt(fdwValues[1]));

        return new AbstractMap.SimpleEntry<>(Math.min(firstValue, secondValue), Math.max(firstValue, secondValue));
    }

    /**
     * Same bracket stripping as the windows, but keeps the sign of the count and the second part
     * as text; for example "[7,unit]" becomes (7, "unit").
     */
    private Map.Entry<Integer, String> getTimeStep(String stringRepresentation) {
        if (stringRepresentation == null) {
            return null;
        }
        stringRepresentation = stringRepresentation.substring(1, stringRepresentation.length() - 1);
        String[] timeStepValues = stringRepresentation.split(",");

        return new AbstractMap.SimpleEntry<>(Integer.parseInt(timeStepValues[0]), timeStepValues[1]);
    }

    private String getModelInfoItem(String name) {
        if (modelInfo == null) {
            return null;
        }
        return modelInfo.get(name);
    }

}
