/*
 * Resolves named features for a data row by walking a map from each feature name to its parent
 * names. Each node is computed once per call, in one of three ways: as an initialization read
 * straight from the row, as a transform of its parents' values, or as a historical feature
 * answered by a HistoryAggregator. Callers register nodes with the add methods, feed rows through
 * update so each aggregator is pushed its aggregate inputs, then call get to evaluate targets. The
 * two evaluate overloads recurse into each other and share a path set for cycle detection and a
 * calculated map as a per-call cache. copy and limitTo build new graphs with freshly initialized
 * aggregators.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.DateFeature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.initialization.FeatureInitialization;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform.FeatureTransform;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.AggregatorInfo;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.ExecutionParams;
import com.dorralin.fear.dr660e2a3080453d58600f3252.rolling.HistoryAggregator;
import com.dorralin.fear.dr660e2a3080453d58600f3252.tuples.Tuples;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FeatureExecutionGraph implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Nothing in this class adds to this set; it serves as the ignore mask for the batch get and
     * the update overloads that take none.
     */
    private final Set<Long> ignoreMaskDefault = new HashSet<>();
    /**
     * Names of the timestamp, series-id and weight nodes. Each non-null one is evaluated before
     * every parent list and placed into every FeatureSource, so it must be registered, or evaluate
     * throws for an unknown feature.
     */
    private final String timestampPartitionColumn;
    private final String seriesIdColumn;
    private final String weightColumn;

    /**
     * Maps a feature name to its parent names; initializations map to an empty array. Key presence
     * decides whether evaluate accepts a name and whether contains reports it.
     */
    private final Map<String, String[]> tree;
    private final Map<String, FeatureTransform> transforms;
    private final Map<String, FeatureInitialization> initializations;
    /**
     * For historical features, these maps hold the params and the aggregator key for each feature
     * name. Features sharing one AggregatorInfo share one HistoryAggregator instance.
     */
    private final Map<String, ExecutionParams> historicalFeaturesParams;
    private final Map<String, AggregatorInfo> featureToAggregator;
    /**
     * A linked map, so update visits aggregators in the order they were first registered.
     */
    private final Map<AggregatorInfo, HistoryAggregator> historyAggregators;

    /**
     * Any of the three column names may be null; no node is then evaluated for it, and
     * FeatureSource receives null in its place.
     */
    public FeatureExecutionGraph(String timestampPartitionColumn, String seriesIdColumn, String weightColumn) {
        this(
            timestampPartitionColumn,
            seriesIdColumn,
            weightColumn,
            new HashMap<>(),
            new HashMap<>(),
            new HashMap<>(),
            new HashMap<>(),
            new HashMap<>(),
            new LinkedHashMap<>()
        );
    }

    /**
     * Builds a graph with no timestamp, series-id or weight node.
     */
    public FeatureExecutionGraph() {
        this(null, null, null);
    }

    /**
     * Stores the given maps by reference without copying, so copy and limitTo decide what a new
     * graph shares with its source.
     */
    FeatureExecutionGraph(
        String timestampPartitionColumn,
        String seriesIdColumn,
        String weightColumn,
        Map<String, String[]> tree,
        Map<String, FeatureTransform> transforms,
        Map<String, FeatureInitialization> baseFeatures,
        Map<String, ExecutionParams> historicalFeaturesParams,
        Map<String, AggregatorInfo> featureToAggregator,
        Map<AggregatorInfo, HistoryAggregator> aggregators
    ) {
        this.timestampPartitionColumn = timestampPartitionColumn;
        this.seriesIdColumn = seriesIdColumn;
        this.weightColumn = weightColumn;
        this.tree = tree;
        this.transforms = transforms;
        this.initializations = baseFeatures;
        this.historicalFeaturesParams = historicalFeaturesParams;
        this.featureToAggregator = featureToAggregator;
        this.historyAggregators = aggregators;
    }

    /**
     * Evaluates one feature with an empty ignore mask and a history end of 0; intermediate results
     * are dropped after the call. An unknown name or a cycle throws IllegalArgumentException.
     */
    public Feature get(BaseDataStructure data, String name) {
        Map<String, Feature> calculated = new HashMap<>();
        this.evaluate(data, new HashSet<>(), name, new LinkedHashSet<>(), calculated, 0);
        return calculated.get(name);
    }

    public Feature get(BaseDataStructure data, String name, Set<Long> ignoreMask) {
        Map<String, Feature> calculated = new HashMap<>();
        this.evaluate(data, ignoreMask, name, new LinkedHashSet<>(), calculated, 0);
        return calculated.get(name);
    }

    /**
     * One calculated cache spans all names, so a parent shared by several requested features is
     * computed once; each name still gets a fresh path set.
     */
    public Map<String, Feature> get(BaseDataStructure data, Iterable<String> names) {
        Map<String, Feature> result = new HashMap<>();
        Map<String, Feature> calculated = new HashMap<>();
        for(String name: names) {
            this.evaluate(data, this.ignoreMaskDefault, name, new LinkedHashSet<>(), calculated, 0);
            result.put(name, calculated.get(name));
        }
        return result;
    }

    /**
     * Evaluates against the origin row but carries the row-to-score's history_end_timestamp into
     * every FeatureSource built on the way, so aggregators receive that timestamp.
     */
    public Map<String, Feature> get(Tuples.RowToScoreToOriginRow data, Iterable<String> names, Set<Long> ignoreMask) {
        Map<String, Feature> result = new HashMap<>();
        Map<String, Feature> calculated = new HashMap<>();
        for(String name: names) {
            this.evaluate(data.getOriginRow(), ignoreMask, name, new LinkedHashSet<>(), calculated, data.getRowToScore().history_end_timestamp);
            result.put(name, calculated.get(name));
        }
        return result;
    }

    /**
     * For each aggregator, every row's aggregate input features are evaluated and packed into a
     * FeatureSource, which is then pushed. The cache is fresh per aggregator and per row, so a row
     * fed to two aggregators is evaluated twice; the history end is passed as 0.
     */
    public void update(List<BaseDataStructure> singleTimestampRows) {
        for(HistoryAggregator aggregator: this.historyAggregators.values()) {
            for (BaseDataStructure row : singleTimestampRows) {
                Map<String, Feature> calculated = new HashMap<>();
                FeatureSource features = this.evaluate(
                    row,
                    this.ignoreMaskDefault,
                    new LinkedHashSet<>(),
                    calculated,
                    aggregator.getAggregates(),
                    0
                );
                aggregator.push(features);
            }
        }
    }

    /**
     * Same as the overload above, but the caller's ignore mask is passed into evaluation.
     */
    public void update(List<BaseDataStructure> singleTimestampRows, Set<Long> ignoreMask) {
        for (HistoryAggregator aggregator : this.historyAggregators.values()) {
            for (BaseDataStructure row : singleTimestampRows) {
                Map<String, Feature> calculated = new HashMap<>();
                FeatureSource features = this.evaluate(
                        row,
                        ignoreMask,
                        new LinkedHashSet<>(),
                        calculated,
                        aggregator.getAggregates(),
                        0
                );
                aggregator.push(features);
            }
        }
    }

    /**
     * Feeds a single row through the list overload.
     */
    public void update(BaseDataStructure bsd) {
        update(Collections.singletonList(bsd));
    }

    public void update(BaseDataStructure bsd, Set<Long> ignoreMask) {
        update(Collections.singletonList(bsd), ignoreMask);
    }

    /**
     * Computes root into calculated after first computing its parents. The path set holds the
     * names on the current recursion chain, and each branch removes root before returning so that
     * sibling branches can reuse a node without a false cycle.
     */
    private void evaluate(
        BaseDataStructure data,
        Set<Long> ignoreMask,
        String root,
        Set<String> path,
        Map<String, Feature> calculated,
        long history_end_timestamp
    ) {
        // Example: a depends on b, and b depends on a. Evaluating a adds a to path and evaluates
        // b, and b's request for a finds a in path and throws.
        if (path.contains(root)) throw new IllegalArgumentException("Cycle detected, current path " + Arrays.toString(path.toArray()) + " and [" + root + "] requested.");
        if (!this.tree.containsKey(root)) throw new IllegalArgumentException("Unknown feature [" + root + "]. Current path " + Arrays.toString(path.toArray()));
        // Cache hit: the node was already computed in this call, so it is not computed again.
        if (calculated.containsKey(root)) return;
        path.add(root);
        // Leaf node, built directly from the row with no parents evaluated.
        if (this.initializations.containsKey(root)) {
            Feature baseFeature = this.initializations.get(root).initialize(data);
            calculated.put(root, baseFeature);
            path.remove(root);
            return;
        }
        // Evaluates all parents, plus the timestamp, series-id and weight nodes, into one
        // FeatureSource that both transforms and aggregators consume.
        FeatureSource parentFeatures = this.evaluate(
            data,
            ignoreMask,
            path,
            calculated,
                this.tree.get(root),
            history_end_timestamp
        );
        if (this.transforms.containsKey(root)) {
            Feature transformedFeature = this.transforms.get(root).transform(parentFeatures);
            calculated.put(root, transformedFeature);
            path.remove(root);
            return;
        }
        // Any other registered node came from add(params, info), so its aggregator and params are
        // looked up by name. The aggregator answers from the history pushed into it through
        // update, with ignoreMask passed along.
        HistoryAggregator stats = this.historyAggregators.get(this.featureToAggregator.get(root));
        ExecutionParams params = this.historicalFeaturesParams.get(root);
        Feature targetFeature = stats.execute(params, parentFeatures, ignoreMask);
        calculated.put(root, targetFeature);
        path.remove(root);
    }

    /**
     * Registers a transform under its own name, with its parents as edges. A name already
     * registered as an initialization keeps that entry, and evaluate checks initializations first.
     */
    public FeatureExecutionGraph add(FeatureTransform transform) {
        this.tree.put(transform.getName(), transform.getParents());
        this.transforms.put(transform.getName(), transform);
        return this;
    }

    /**
     * Registers a leaf node with no parents.
     */
    public FeatureExecutionGraph add(FeatureInitialization initialization) {
        this.tree.put(initialization.getName(), new String[]{});
        this.initializations.put(initialization.getName(), initialization);
        return this;
    }

    /**
     * Registers a historical feature whose parents are the aggregator's execution features. The
     * aggregate inputs do not become edges in tree; evaluate reaches them only during update.
     */
    public FeatureExecutionGraph add(ExecutionParams params, AggregatorInfo info) {
        this.tree.put(params.getFeatureName(), info.getExecutionFeatures());
        this.historicalFeaturesParams.put(params.getFeatureName(), params);
        this.featureToAggregator.put(params.getFeatureName(), info);
        // Keeps one HistoryAggregator per distinct AggregatorInfo, found through its equals and
        // hashCode. A later feature with an equal info shares the existing instance and the
        // history already pushed into it.
        if(!this.historyAggregators.containsKey(info)) this.historyAggregators.put(info, info.initialize());
        return this;
    }

    /**
     * Returns a graph with empty aggregators and the same definition maps passed by reference. An
     * add on either graph is therefore seen by both, while pushed history is not carried over.
     */
    public FeatureExecutionGraph copy() {
        Map<AggregatorInfo, HistoryAggregator> cleanAggregators = new LinkedHashMap<>();
        for(Map.Entry<AggregatorInfo, HistoryAggregator> entry: this.historyAggregators.entrySet()) {
            cleanAggregators.put(
                entry.getKey(),
                entry.getKey().initialize()
            );
        }
        return new FeatureExecutionGraph(
            this.timestampPartitionColumn,
            this.seriesIdColumn,
            this.weightColumn,
            this.tree,
            this.transforms,
            this.initializations,
            this.historicalFeaturesParams,
            this.featureToAggregator,
            cleanAggregators
        );
    }

    /**
     * Builds a graph holding only the listed features and everything they depend on, with fresh
     * aggregators. The timestamp, series-id and weight nodes are kept when present, since every
     * parent evaluation needs them.
     */
    public FeatureExecutionGraph limitTo(Iterable<String> features) {
        Map<String, String[]> limitedTree = new HashMap<>();
        Map<String, FeatureInitialization> limitedInitializations = new HashMap<>();
        if (this.tree.containsKey(this.seriesIdColumn)) {
            limitedTree.put(this.seriesIdColumn, this.tree.get(this.seriesIdColumn));
            limitedInitializations.put(this.seriesIdColumn, this.initializations.get(this.seriesIdColumn));
        }
        if (this.tree.containsKey(this.timestampPartitionColumn)) {
            limitedTree.put(this.timestampPartitionColumn, this.tree.get(this.timestampPartitionColumn));
            limitedInitializations.put(this.timestampPartitionColumn, this.initializations.get(this.timestampPartitionColumn));
        }
        if (this.tree.containsKey(this.weightColumn)) {
            limitedTree.put(this.weightColumn, this.tree.get(this.weightColumn));
            limitedInitializations.put(this.weightColumn, this.initializations.get(this.weightColumn));
        }
        Map<String, FeatureTransform> limitedTransforms = new HashMap<>();
        Map<String, ExecutionParams> limitedHistoricalFeatureParams = new HashMap<>();
        Map<String, AggregatorInfo> limitedFeatureToAggregator = new HashMap<>();
        Map<AggregatorInfo, HistoryAggregator> limitedHistoryAggregators = new LinkedHashMap<>();
        // Shared across all requested features, so a common dependency is collected once.
        Set<String> visited = new HashSet<>();
        for (String feature: features) {
            // The handler runs after a node's dependencies have been visited and copies that
            // node's entries from each map it appears in.
            this.traverse(feature, visited, (node, graph) -> {
                limitedTree.put(node, this.tree.get(node));
                if (this.transforms.containsKey(node)) limitedTransforms.put(node, this.transforms.get(node));
                if (this.initializations.containsKey(node)) limitedInitializations.put(node, this.initializations.get(node));
                if (this.historicalFeaturesParams.containsKey(node)) {
                    limitedHistoricalFeatureParams.put(node, this.historicalFeaturesParams.get(node));
                    AggregatorInfo info = this.featureToAggregator.get(node);
                    limitedFeatureToAggregator.put(node, info);
                    // Put replaces by equal key, so an info shared by several features ends up
                    // with one fresh aggregator.
                    limitedHistoryAggregators.put(info, info.initialize());
                }
            });
        }
        return new FeatureExecutionGraph(
            this.timestampPartitionColumn,
            this.seriesIdColumn,
            this.weightColumn,
            limitedTree,
            limitedTransforms,
            limitedInitializations,
            limitedHistoricalFeatureParams,
            limitedFeatureToAggregator,
            limitedHistoryAggregators
        );
    }

    /**
     * Depth-first walk that visits parents, then, for historical nodes, the aggregator's aggregate
     * and execution features, and finally runs the handler on the node itself. The visited set
     * stops revisits but, unlike evaluate, does not detect cycles. A name absent from tree leaves
     * parents null, and the loop then throws NullPointerException.
     */
    private void traverse(String root, Set<String> visited, FeatureExecutionGraph.NodeHandler nodeHandler) {
        if (visited.contains(root)) return;
        visited.add(root);
        String[] parents = this.tree.get(root);
        for(String p: parents) traverse(p, visited, nodeHandler);
        // Aggregate inputs are not edges in tree, so they are walked here to keep them in a
        // limited graph for later update calls.
        if(this.historicalFeaturesParams.containsKey(root)) {
            for (String p : this.historyAggregators.get(this.featureToAggregator.get(root)).getAggregates())
                traverse(p, visited, nodeHandler);
            for (String p : this.historyAggregators.get(this.featureToAggregator.get(root)).getExecutionFeatures())
                traverse(p, visited, nodeHandler);
        }
        nodeHandler.run(root, this);
        nodeHandler.run(root, this);
    }

    /**
     * Evaluates each name into calculated and packs the results, in input order, together with the
     * timestamp, series-id and weight features into a FeatureSource. indices maps each name to its
     * array slot: names [x, y] give x to 0 and y to 1, and a duplicate name keeps its last index.
     */
    private FeatureSource evaluate(
        BaseDataStructure row,
        Set<Long> ignoreMask,
        Set<String> path,
        Map<String, Feature> calculated,
        String[] featureNames,
        long history_end_timestamp
    ) {
        Feature[] features = new Feature[featureNames.length];
        Map<String, Integer> indices = new HashMap<>();

        DateFeature dateFeature = null;
        // The timestamp node must yield a DateFeature, or the cast throws ClassCastException.
        if(this.timestampPartitionColumn != null) {
            this.evaluate(row, ignoreMask, this.timestampPartitionColumn, path, calculated, history_end_timestamp);
            dateFeature = (DateFeature) calculated.get(this.timestampPartitionColumn);
        }

        Feature seriesId = null;
        if(this.seriesIdColumn != null) {
            this.evaluate(row, ignoreMask, this.seriesIdColumn, path, calculated, history_end_timestamp);
            seriesId = calculated.get(this.seriesIdColumn);
        }

        Feature weight = null;
        if(this.weightColumn != null) {
            this.evaluate(row, ignoreMask, this.weightColumn, path, calculated, history_end_timestamp);
            weight = calculated.get(this.weightColumn);
        }

        for(int i = 0; i<featureNames.length; i++) {
            this.evaluate(row, ignoreMask, featureNames[i], path, calculated, history_end_timestamp);
            features[i] = calculated.get(featureNames[i]);
            indices.put(featureNames[i], i);
        }
        return new FeatureSource(dateFeature, seriesId, weight, history_end_timestamp, featureNames, indices, features);
    }

    /**
     * True for any registered name, whatever its kind.
     */
    public boolean contains(String parent) {
        return this.tree.containsKey(parent);
    }

    @Override
    public String toString() {
        return toString(tree.keySet());
    }

    /**
     * Numbers each given feature from 1 and prints its dependency tree beneath it, indenting
     * children four spaces per level with a "* " marker. Example: a transform t over
     * initialization a prints "1. " and t's text, then a line of four spaces, "* " and a's text.
     */
    public String toString(Collection<String> features) {
        StringBuilder sb = new StringBuilder();
        int index = 1;
        for (String s: features) {
            appendRecursive(s, index + ". ", 0, sb);
            index++;
        }
        return sb.toString();
    }

    /**
     * An initialization ends a branch, and a transform recurses into its parents. A historical
     * feature prints its name, the aggregator name and the params, then recurses into the
     * aggregate inputs and the execution features.
     */
    private void appendRecursive(String feature, String rootMarker, int depth, StringBuilder sb) {
        String tab = "    ";
        String marker = depth == 0? rootMarker: "* ";
        for (int i=0; i<depth; i++) sb.append(tab);
        sb.append(marker);
        if (this.initializations.containsKey(feature)) {
            sb.append(this.initializations.get(feature)).append(System.lineSeparator());
            return;
        }
        if (this.transforms.containsKey(feature)) {
            FeatureTransform transform = this.transforms.get(feature);
            sb.append(transform).append(System.lineSeparator());
            for (String c: transform.getParents()) appendRecursive(c, rootMarker, depth+1, sb);
            return;
        }
        if (this.featureToAggregator.containsKey(feature)) {
            AggregatorInfo info = this.featureToAggregator.get(feature);
            ExecutionParams params = this.historicalFeaturesParams.get(feature);
            sb.append(feature).append(" - ");
            sb.append(info.getName()).append("(").append(params.toString()).append(")").append(System.lineSeparator());
            for (String c: info.getAggregates()) appendRecursive(c, rootMarker, depth+1, sb);
            for (String c: info.getExecutionFeatures()) appendRecursive(c, rootMarker, depth+1, sb);
        }
    }

    /**
     * Callback for traverse; it is serializable like the graph.
     */
    @FunctionalInterface
    public interface NodeHandler extends Serializable {
        void run(String fetature, FeatureExecutionGraph graph);
    }
}
