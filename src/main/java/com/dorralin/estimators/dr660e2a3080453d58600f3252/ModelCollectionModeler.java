/*
 * Routes each input row to one of several sub-modelers and returns their outputs in the original
 * row order. readParameters builds the modelers and then a selector, chosen by the collection
 * type, that maps a row to a model index and a grouping key. The shared private predict groups
 * rows by index and key and runs each group through its modeler in one batch, for prediction,
 * margin or transform. It then walks the inputs again and takes the next output from the matching
 * group's iterator.
 */
package com.dorralin.estimators.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.AbstractDRTask;
import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.common.dr660e2a3080453d58600f3252.DRDataInputStream;
import com.dorralin.common.dr660e2a3080453d58600f3252.Modeler;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.Enumerable;
import com.dorralin.common.dr660e2a3080453d58600f3252.iterable.IEnumerable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class ModelCollectionModeler extends BaseModeler {
  /**
   * Chosen from the stored name, and decides which selector initializeModelSelector builds.
   */
  protected ModelCollectionType type;
  /**
   * Sub-modelers in stream order; selector indices point into this array.
   */
  protected Modeler[] collection;
  protected ModelIndexProvider modelSelector;

  public ModelCollectionModeler() {
  }

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    this.validatedSerialVersionUID(1L, dis);
    // The stream holds the version, the type name and the model count, then a class name and
    // parameters for each model, then the selector's own data.
    this.type = ModelCollectionType.valueOf(dis.readString());
    int collectionSize = dis.readInt();
    this.collection = new Modeler[collectionSize];

    for (int modelIndex = 0; modelIndex < collectionSize; modelIndex++) {
      String className = dis.readString();
      Class<?> modelerClass = Class.forName(Constants.getEstimatorClass(className));
      // Each modeler consumes its own parameters from the shared stream, so it must read exactly
      // what was written for it or the next class name is misread.
      Modeler modeler = (Modeler) modelerClass.newInstance();
      ((AbstractDRTask) modeler).readParameters(dis);
      this.collection[modelIndex] = modeler;
    }

    // Must come last, because the selector tables follow all model parameters in the stream.
    this.initializeModelSelector(dis);
  }

  // methodName: "P" predict, "PM" predict_margin, "T" transform
  private IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> inputs,
      Supplier<BaseDataStructure> constructOutput, String methodName)
      throws Exception {

    // One map per model, from grouping key to the rows sent to that model with that key, kept in
    // input order.
    List<Map<Object, List<BaseDataStructure>>> modelersInputs = new ArrayList<>(this.collection.length);
    Enumerable
        .range(0, this.collection.length, 1)
        .forEach(i -> modelersInputs.add(new HashMap<>()));

    inputs.forEach(e -> {
      int modelIndex = modelSelector.get(e);
      Object key = modelSelector.getKey(e);
      if (!modelersInputs.get(modelIndex).containsKey(key)) {
        modelersInputs.get(modelIndex).put(key, new ArrayList<>());
      }
      modelersInputs.get(modelIndex).get(key).add(e);
    });

    List<Map<Object, Iterator<BaseDataStructure>>> modelersOutputs = new ArrayList<>();

    for (int modelIndex = 0; modelIndex < this.collection.length; modelIndex++) {
      Map<Object, List<BaseDataStructure>> requests = modelersInputs.get(modelIndex);
      if (requests.isEmpty()) {
        // If there is no data for a model, add an empty map so the output list stays aligned with the models
        modelersOutputs.add(new HashMap<>());
      } else {
        HashMap<Object, Iterator<BaseDataStructure>> outputs = new HashMap<>();
        // Each key's rows form one batch call, so within a PER_SERIES model every series gets its
        // own call.
        for (Object key : requests.keySet()) {
          IEnumerable<BaseDataStructure> modelInputs = Enumerable.from(requests.get(key));
          Iterator<BaseDataStructure> results = null;
          if ("P".equals(methodName)) {
            results = this.collection[modelIndex].predict(modelInputs, constructOutput).iterator();
          } else if ("PM".equals(methodName)) {
            results = this.collection[modelIndex].predict_margin(modelInputs, constructOutput).iterator();
          } else if ("T".equals(methodName)) {
            results = this.collection[modelIndex].transform(modelInputs, constructOutput).iterator();
          }
          outputs.put(key, results);
        }
        modelersOutputs.add(outputs);
      }
    }

    // Each row pulls the next output from its group's iterator. The pairing holds only when a
    // modeler returns outputs in the order of its inputs, and each output can be taken only once.
    return inputs.map(row -> {
      int modelIndex = modelSelector.get(row);
      Object key = modelSelector.getKey(row);
      return modelersOutputs.get(modelIndex).get(key).next();
    });
  }

  @Override
  public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> inputs,
      Supplier<BaseDataStructure> constructOutput) throws Exception {
    return predict(inputs, constructOutput, "P");
  }

  @Override
  public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> inputs,
      Supplier<BaseDataStructure> constructOutput) throws Exception {
    return predict(inputs, constructOutput, "PM");
  }

  @Override
  public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> inputs,
      Supplier<BaseDataStructure> constructOutput) throws Exception {
    return predict(inputs, constructOutput, "T");
  }

  /**
   * Each selector reads a different table layout, so the stored type must match the data that
   * follows in the stream.
   */
  private void initializeModelSelector(DRDataInputStream dis) throws IOException {
    if (this.type == ModelCollectionType.PER_SERIES) {
      this.modelSelector = new SeriesIndexProvider(dis);
    } else if (this.type == ModelCollectionType.PER_FORECAST_DISTANCE) {
      this.modelSelector = new FDIndexProvider(dis);
    } else if (this.type == ModelCollectionType.PER_SERIES_CLUSTER) {
      this.modelSelector = new ClusterIdIndexProvider(dis);
    } else {
      throw new UnsupportedOperationException("Type of splitting [" + this.type + "] not supported.");
    }
  }

  /**
   * Gives the model index for a row, and the key that groups rows inside that model.
   */
  interface ModelIndexProvider {
    Integer get(BaseDataStructure bsd);

    Object getKey(BaseDataStructure bsd);
  }

  /**
   * Picks a model by forecast distance, using a table from distance to index plus a fallback
   * index. With table {1→0, 2→1} and fallback 2, distance 5 goes to model 2.
   */
  private static class FDIndexProvider implements ModelIndexProvider, Serializable {
    private final Map<Integer, Integer> mapping;
    private final Integer defaultValue;

    FDIndexProvider(DRDataInputStream dis) throws IOException {
      Map<Integer, Integer> map = new HashMap<>();
      int size = dis.readInt();
      for (int i = 0; i < size; i++) {
        map.put(dis.readInt(), dis.readInt());
      }

      this.mapping = Collections.unmodifiableMap(map);
      this.defaultValue = dis.readInt();
    }

    @Override
    public Integer get(BaseDataStructure bsd) {
      return this.mapping.getOrDefault((int) bsd.forecast_distance, this.defaultValue);
    }

    @Override
    public Object getKey(BaseDataStructure bsd) {
      return bsd.forecast_distance;
    }
  }

  /**
   * Picks a model by series id and falls back to the stored default index for ids not in the
   * table; the series id also serves as the grouping key.
   */
  private static class SeriesIndexProvider implements ModelIndexProvider, Serializable {
    private final Map<String, Integer> mapping;
    private final Integer defaultValue;

    SeriesIndexProvider(DRDataInputStream dis) throws IOException {
      Map<String, Integer> map = new HashMap<>();
      int size = dis.readInt();
      for (int i = 0; i < size; i++) {
        map.put(dis.readString(), dis.readInt());
      }

      this.mapping = Collections.unmodifiableMap(map);
      this.defaultValue = dis.readInt();
    }

    @Override
    public Integer get(BaseDataStructure bsd) {
      return this.mapping.getOrDefault(bsd.seriesId, this.defaultValue);
    }

    @Override
    public Object getKey(BaseDataStructure bsd) {
      return bsd.seriesId;
    }
  }

  /**
   * Reads a two-stage lookup in order: series id to cluster id, then cluster id to model index,
   * then the fallback index.
   */
  private static class ClusterIdIndexProvider implements ModelIndexProvider, Serializable {
    private final Map<Integer, Integer> clusterIdToIndex;
    private final Map<String, Integer> seriesIdToClusterId;
    private final Integer defaultValue;

    ClusterIdIndexProvider(DRDataInputStream dis) throws IOException {
      Map<String, Integer> seriesIdToClusterId = new HashMap<>();
      int size = dis.readInt();
      for (int i = 0; i < size; i++) {
        seriesIdToClusterId.put(dis.readString(), dis.readInt());
      }

      this.seriesIdToClusterId = Collections.unmodifiableMap(seriesIdToClusterId);

      Map<Integer, Integer> map = new HashMap<>();
      size = dis.readInt();
      for (int i = 0; i < size; i++) {
        map.put(dis.readInt(), dis.readInt());
      }

      this.clusterIdToIndex = Collections.unmodifiableMap(map);
      this.defaultValue = dis.readInt();
    }

    @Override
    public Integer get(BaseDataStructure bsd) {
      // An unknown series gets the fallback index without consulting the cluster table.
      Integer clusterId = seriesIdToClusterId.get(bsd.seriesId);
      if (clusterId == null) {
        return defaultValue;
      } else {
        return clusterIdToIndex.get(clusterId);
      }
    }

    @Override
    public Object getKey(BaseDataStructure bsd) {
      // Rows of unknown series share cluster key 0 within their model.
      return seriesIdToClusterId.getOrDefault(bsd.seriesId, 0);
    }
  }
}
