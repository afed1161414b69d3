/*
 * Routes each input row to one of several sub-modelers, chosen by the row's forecast distance, and
 * falls back to the nearest known distance when there is no exact match. readParameters must run
 * first, because it builds both the modelers array and the map from forecast distance to array
 * index. The batch path groups rows by modeler and distance and sends each group to its modeler in
 * a single call. It then walks the original inputs a second time and pulls outputs in order from
 * the per-group iterators. Both paths can move the first output value into predictions_to_boost.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ForecastDistanceModeler extends BaseModeler {
    /**
     * One modeler per serialized entry, stored in stream order; index i matches the value stored
     * for that entry's distance in fdToModeler.
     */
    private Modeler[] modelers;
    /**
     * Maps each forecast distance to an index into modelers. If the stream repeats a distance, the
     * later entry's index replaces the earlier one.
     */
    private Map<Integer, Integer> fdToModeler;
    /**
     * When set, both prediction paths move d[0] into predictions_to_boost and leave 0.0 in d[0].
     */
    private boolean isPredictionToBoost;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        super.validatedSerialVersionUID(1L, dis);
        isPredictionToBoost = dis.readBoolean();

        String modelerClassName = dis.readString();
        // Every entry is built from this one class, which needs a public no-argument constructor
        // for the reflective call below.
        Class<?> modelerClass = Class.forName(Constants.getEstimatorClass(modelerClassName));
        int entriesCount = dis.readInt();
        fdToModeler = new HashMap<>();
        modelers = new Modeler[entriesCount];
        for (int i = 0; i < entriesCount; i++) {
            int fd = dis.readInt();
            // Each entry's distance is read just before its own parameters, so the stream
            // interleaves them as distance, parameters, distance, parameters.
            Object modelerInstance = modelerClass.getConstructor().newInstance();
            ((AbstractDRTask) modelerInstance).readParameters(dis);
            modelers[i] = (Modeler) modelerInstance;
            fdToModeler.put(fd, i);
        }
    }

    private IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> inputs, Supplier<BaseDataStructure> constructOutput, String execution) throws Exception {
        // Holds one map per modeler, at the same index as in modelers. It is prefilled on the next
        // line so that get(modelIndex) never runs past the end.
        List<Map<Object, List<BaseDataStructure>>> modelersInputs = new ArrayList<>(modelers.length);
        Enumerable.range(0, modelers.length, 1).forEach(i -> modelersInputs.add(new HashMap<>()));

        // Group inputs by modeler and forecast distance.
        inputs.forEach(e -> {
            int modelIndex = getModelerIndex((int) e.forecast_distance);
            // The grouping key is the distance itself, not the modeler index, so distances that
            // fall back to the same modeler still form separate groups and get separate modeler
            // calls.
            int key = (int) e.forecast_distance;
            if (!modelersInputs.get(modelIndex).containsKey(key)) {
                modelersInputs.get(modelIndex).put(key, new ArrayList<>());
            }
            modelersInputs.get(modelIndex).get(key).add(e);
        });

        // Resolve modeler inputs and outputs.
        List<Map<Object, Iterator<BaseDataStructure>>> modelersOutputs = new ArrayList<>();
        for (int modelIndex = 0; modelIndex < modelers.length; modelIndex++) {
            Map<Object, List<BaseDataStructure>> requests = modelersInputs.get(modelIndex);
            if (requests.isEmpty()) {
                modelersOutputs.add(new HashMap<>());
            } else {
                HashMap<Object, Iterator<BaseDataStructure>> outputs = new HashMap<>();
                for (Object k1 : requests.keySet()) {
                    IEnumerable<BaseDataStructure> modelInputs = Enumerable.from(requests.get(k1));
                    // "P" runs predict, "PM" runs predict_margin and "T" runs transform; any other
                    // code falls back to predict.
                    switch (execution) {
                        case "P":
                            outputs.put(k1, modelers[modelIndex].predict(modelInputs, constructOutput).iterator());
                            break;
                        case "PM":
                            outputs.put(k1, modelers[modelIndex].predict_margin(modelInputs, constructOutput).iterator());
                            break;
                        case "T":
                            outputs.put(k1, modelers[modelIndex].transform(modelInputs, constructOutput).iterator());
                            break;
                        default:
                            outputs.put(k1, modelers[modelIndex].predict(modelInputs, constructOutput).iterator());
                    }
                }
                modelersOutputs.add(outputs);
            }
        }

        // Map each input row to its modeler output.
        return inputs.map(row -> {
            int modelIndex = getModelerIndex((int) row.forecast_distance);
            int key = (int) row.forecast_distance;
            BaseDataStructure bsd = modelersOutputs.get(modelIndex).get(key).next();
            // For example, d[0] = 3.2 becomes predictions_to_boost = 3.2, and d[0] is set to 0.0.
            if (isPredictionToBoost) {
                double value = bsd.d.get(0);
                bsd.d.set(0, 0.0);
                bsd.predictions_to_boost = value;
            }
            // Copies the identifying fields from the input row, because the sub-modeler output
            // does not carry them.
            bsd.timestamp = row.timestamp;
            bsd.forecast_distance = row.forecast_distance;
            bsd.seriesId = row.seriesId;
            return bsd;
        });
    }

    /**
     * Single-row path: uses the same execution codes and boost handling as the batch path, but
     * with no grouping.
     */
    public void predict(BaseDataStructure in, BaseDataStructure out, String execution) throws Exception {
        Modeler modeler = modelers[getModelerIndex((int) in.forecast_distance)];
        switch (execution) {
            case "P":
                modeler.predict(in, out);
                break;
            case "PM":
                modeler.predict_margin(in, out);
                break;
            case "T":
                modeler.transform(in, out);
                break;
            default:
                modeler.predict(in, out);
        }
        if (isPredictionToBoost) {
            double value = out.d.get(0);
            out.d.set(0, 0.0);
            out.predictions_to_boost = value;
        }
    }

    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        predict(in, out, "P");
    }

    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        predict(in, out, "PM");
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        predict(in, out, "T");
    }

    @Override
    public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> inputs,
                                                  Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return predict(inputs, initializeOutput, "P");
    }

    @Override
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in,
                                                         Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return predict(in, initializeOutput, "PM");
    }

    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in,
                                                    Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return predict(in, initializeOutput, "T");
    }

    /**
     * Returns the exact match if there is one; otherwise it returns the index for the known
     * distance with the smallest absolute gap. With keys {1, 5} and fd = 4 the gaps are 3 and 1,
     * so distance 5 wins. Because the comparison is strict, a tie keeps whichever key the HashMap
     * yields first. If the map is empty, nearestFD stays -1, the method returns null, and unboxing
     * that null into an int at the caller throws a NullPointerException.
     */
    private Integer getModelerIndex(int fd) {
        if (fdToModeler.containsKey(fd)) {
            return fdToModeler.get(fd);
        } else {
            int minDiff = Integer.MAX_VALUE;
            int nearestFD = -1;
            for (int availableFD : fdToModeler.keySet()) {
                if (Math.abs(availableFD - fd) < minDiff) {
                    nearestFD = availableFD;
                    minDiff = Math.min(minDiff, Math.abs(availableFD - fd));
                }
            }
            return fdToModeler.get(nearestFD);
        }
    }
}
