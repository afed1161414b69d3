/*
 * Evaluates named features for a data row over a dependency graph. Its nodes are row
 * initializations, transforms of parent features, or historical features computed by shared
 * history aggregators. The tree map gives each node its parent names; evaluation recurses into
 * parents first, memoizes results per call in a calculated map, and tracks the current path to
 * reject cycles. Before any non-initialization node, the timestamp, series id and weight columns
 * are evaluated and packed with the parents into a FeatureSource. update pushes each row's
 * aggregate inputs into every aggregator, feeding the history that historical features read. copy
 * and limitTo build graphs whose aggregators are freshly initialized.
 */
package com.dorralin.fear;

import com.dorralin.common.BaseDataStructure;
import com.dorralin.fear.feature.DateFeature;
import com.dorralin.fear.feature.Feature;
import com.dorralin.fear.feature.FeatureSource;
import com.dorralin.fear.feature.initialization.FeatureInitialization;
import com.dorralin.fear.feature.transform.FeatureTransform;
import com.dorralin.fear.rolling.AggregatorInfo;
import com.dorralin.fear.rolling.ExecutionParams;
import com.dorralin.fear.rolling.HistoryAggregator;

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

/**
 * A DAG FeatureExecutionGraph is a Directed Acyclic Graph where nodes can be:
 * - initializations
 * - Historical feature in a supported aggregation.
 * - Transform feature
 */
public class FeatureExecutionGraph implements Serializable {
    /**
     * Empty mask passed to evaluation by the get and update overloads that take no ignore mask.
     */
    private final Set<Long> ignoreMaskDefault = new HashSet<>();
    /**
     * Each of these three columns is optional: when null it is skipped while building a
     * FeatureSource. When set, it must be a registered node, and the timestamp one must evaluate
     * to a DateFeature because of the cast there.
     */
    private final String timestampPartitionColumn;
    private final String seriesIdColumn;
    private final String weightColumn;
    private static final long serialVersionUID = 1L;
    /**
     * Node name to its parent names. Every evaluable feature must be a key here, including
     * parentless initializations, or evaluation throws for an unknown feature.
     */
    private final Map<String, String[]> tree;
    private final Map<String, FeatureTransform> transforms;
    private final Map<String, FeatureInitialization> initializations;
    private final Map<String, ExecutionParams> historicalFeaturesParams;
    private final Map<String, AggregatorInfo> featureToAggregator;
    /**
     * One aggregator per AggregatorInfo key, which several historical features can share. The
     * LinkedHashMap used by the default constructors keeps update order equal to registration
     * order.
     */
    private final Map<AggregatorInfo, HistoryAggregator> historyAggregators;

    public FeatureExecutionGraph(String timestampPartitionColumn, String seriesIdColumn, String weightColumn) {
        this(timestampPartitionColumn, seriesIdColumn, weightColumn, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new LinkedHashMap<>());
    }

    /**
     * All three special columns are null, so FeatureSources carry no date, series id or weight.
     */
    public FeatureExecutionGraph() {
        this(null, null, null);

    }

    /**
     * Stores the given maps by reference without copying them; copy relies on this to share the
     * graph definition.
     */
    FeatureExecutionGraph(String timestampPartitionColumn, String seriesIdColumn, String weightColumn, Map<String, String[]> tree,
                          Map<String, FeatureTransform> transforms, Map<String, FeatureInitialization> baseFeatures, Map<String, ExecutionParams> historicalFeaturesParams,
                          Map<String, AggregatorInfo> featureToAggregator, Map<AggregatorInfo, HistoryAggregator> aggregators) {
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
     * Evaluates the feature {@code name} and every feature it depends on for the given row.
     *
     * @param name name of the feature to evaluate
     * @return the evaluated feature
     */
    public Feature get(BaseDataStructure data, String name) {

        // A fresh memo map per call, so nothing is cached between calls, though each dependency is
        // computed once within this call.
        Map<String, Feature> calculated = new HashMap<>();
        evaluate(data, new HashSet<>(), name, new LinkedHashSet<>(), calculated);
        return calculated.get(name);
    }

    public Feature get(BaseDataStructure data, String name, Set<Long> ignoreMask) {

        Map<String, Feature> calculated = new HashMap<>();
        evaluate(data, ignoreMask, name, new LinkedHashSet<>(), calculated);
        return calculated.get(name);
    }

    /**
     * Evaluates the given features for a row.
     *
     * @param data the row to evaluate
     * @return a map of featureName --> evaluated feature
     */
    public Map<String, Feature> get(BaseDataStructure data, Iterable<String> names) {
        Map<String, Feature> result = new HashMap<>();
        Map<String, Feature> calculated = new HashMap<>();
        // The memo map is shared across names, so a feature common to several requested names is
        // evaluated only once; each name starts with its own empty path.
        for (String name : names) {
            evaluate(data, ignoreMaskDefault, name, new LinkedHashSet<>(), calculated);
            result.put(name, calculated.get(name));
        }
        return result;
    }

    public Map<String, Feature> get(BaseDataStructure data, Iterable<String> names, Set<Long> ignoreMask) {
        Map<String, Feature> result = new HashMap<>();
        Map<String, Feature> calculated = new HashMap<>();
        for (String name : names) {
            evaluate(data, ignoreMask, name, new LinkedHashSet<>(), calculated);
            result.put(name, calculated.get(name));
        }
        return result;
    }

    /**
     * Update History aggregates with values from new row of this partition
     *
     * @param singleTimestampRows rows pushed into every history aggregator
     */
    public void update(List<BaseDataStructure> singleTimestampRows) {
        // For every aggregator, each row is evaluated afresh with a new memo map, only for the
        // features named by that aggregator's getAggregates, and the resulting FeatureSource is
        // pushed. Inputs shared by several aggregators are therefore recomputed for each one.
        for (HistoryAggregator aggregator : historyAggregators.values()) {
            for (BaseDataStructure row : singleTimestampRows) {
                Map<String, Feature> calculated = new HashMap<>();
                FeatureSource features = evaluate(row, ignoreMaskDefault, new LinkedHashSet<>(), calculated, aggregator.getAggregates());
                aggregator.push(features);
            }
        }
    }

    public void update(List<BaseDataStructure> singleTimestampRows, Set<Long> ignoreMask) {
        for (HistoryAggregator aggregator : historyAggregators.values()) {
            for (BaseDataStructure row : singleTimestampRows) {
                Map<String, Feature> calculated = new HashMap<>();
                FeatureSource features = evaluate(row, ignoreMask, new LinkedHashSet<>(), calculated, aggregator.getAggregates());
                aggregator.push(features);
            }
        }
    }

    public void update(BaseDataStructure bsd) {
        // Wraps the single row as a one-element list.
        this.update(Collections.singletonList(bsd));
    }

    public void update(BaseDataStructure bsd, Set<Long> ignoreMask) {
        this.update(Collections.singletonList(bsd), ignoreMask);
    }

    private void evaluate(BaseDataStructure data, Set<Long> ignoreMask, String root, Set<String> path, Map<String, Feature> calculated) {
        // The cycle check runs before the memo check: a name already on the current path means
        // recursion has come back to it. Example: a depending on b depending on a throws with path
        // [a, b] and [a] requested.
        if (path.contains(root))
            throw new IllegalArgumentException("Cycle detected, current path " + Arrays.toString(path.toArray()) + " and " + "[" + root + "] requested.");
        if (!tree.containsKey(root)) {
            throw new IllegalArgumentException("Unknown feature [" + root + "]. Current path " + Arrays.toString(path.toArray()));
        }
        // A feature reached through two branches (a diamond) is computed once. Because path
        // entries are removed on every return, the second visit is not mistaken for a cycle.
        if (calculated.containsKey(root)) // feature is re-used do not recalculate
            return;
        path.add(root);
        // initialization nodes are read directly from the row
        if (initializations.containsKey(root)) {
            Feature baseFeature = initializations.get(root).initialize(data);
            calculated.put(root, baseFeature);
            path.remove(root);
            return;
        }

        // Evaluates the special columns and then the parents. The parent array comes from tree, so
        // a historical node's parents are its aggregator's execution features.
        FeatureSource parentFeatures = evaluate(data, ignoreMask, path, calculated, tree.get(root));
        if (transforms.containsKey(root)) {
            Feature transformedFeature = transforms.get(root).transform(parentFeatures);
            calculated.put(root, transformedFeature);
            path.remove(root);
            return;
        }
        // Reached only by nodes registered as historical features; the aggregator computes from
        // its pushed history, this row's parent features and the ignore mask.
        HistoryAggregator stats = historyAggregators.get(featureToAggregator.get(root));
        ExecutionParams params = historicalFeaturesParams.get(root);
        Feature targetFeature = stats.execute(params, parentFeatures, ignoreMask);

        calculated.put(root, targetFeature);
        path.remove(root);
    }

    /**
     * Appends transform to DAG.
     *
     * @param transform transformation to be added to DAG
     * @return this graph
     */
    public FeatureExecutionGraph add(FeatureTransform transform) {
        // Re-adding a name overwrites its parents and its transform.
        tree.put(transform.getName(), transform.getParents());
        transforms.put(transform.getName(), transform);
        return this;
    }

    /**
     * Appends an initialization node without parents to DAG.
     */
    public FeatureExecutionGraph add(FeatureInitialization initialization) {
        tree.put(initialization.getName(), new String[0]);
        initializations.put(initialization.getName(), initialization);
        return this;
    }

    /**
     * Appends Historical aggregator to the chain.
     *
     * @param params execution parameters of the historical feature
     * @return this graph
     */
    public FeatureExecutionGraph add(ExecutionParams params, AggregatorInfo info) {
        // The aggregator is created only the first time an AggregatorInfo key is seen, so later
        // historical features with an equal info share its history.
        tree.put(params.getFeatureName(), info.getExecutionFeatures());
        historicalFeaturesParams.put(params.getFeatureName(), params);
        featureToAggregator.put(params.getFeatureName(), info);
        if (!historyAggregators.containsKey(info))
            historyAggregators.put(info, info.initialize());
        return this;
    }

    /**
     * @return a new instance of DAG with its state cleaned.
     */
    public FeatureExecutionGraph copy() {
        // Only the aggregators are rebuilt empty. The tree, transforms, initializations, params
        // and feature-to-aggregator maps are the same objects, so adding nodes to the copy also
        // changes this graph.
        Map<AggregatorInfo, HistoryAggregator> cleanAggregators = new LinkedHashMap<>();
        for (Map.Entry<AggregatorInfo, HistoryAggregator> entry : historyAggregators.entrySet()) {
            cleanAggregators.put(entry.getKey(), entry.getKey().initialize());
        }
        return new FeatureExecutionGraph(this.timestampPartitionColumn, this.seriesIdColumn, this.weightColumn, this.tree, this.transforms,
                this.initializations, this.historicalFeaturesParams, this.featureToAggregator, cleanAggregators);
    }

    /**
     * Loads only specified branch features and their parents to engine
     */
    public FeatureExecutionGraph limitTo(Iterable<String> features) {
        Map<String, String[]> limitedTree = new HashMap<>();
        Map<String, FeatureInitialization> limitedInitializations = new HashMap<>();
        // The special columns are kept even when the requested features do not reach them, because
        // every non-initialization evaluation needs them.
        if (tree.containsKey(seriesIdColumn)) {
            limitedTree.put(seriesIdColumn, tree.get(seriesIdColumn));
            limitedInitializations.put(seriesIdColumn, initializations.get(seriesIdColumn));
        }
        if (tree.containsKey(timestampPartitionColumn)) {
            limitedTree.put(timestampPartitionColumn, tree.get(timestampPartitionColumn));
            limitedInitializations.put(timestampPartitionColumn, initializations.get(timestampPartitionColumn));
        }
        if (tree.containsKey(weightColumn)) {
            limitedTree.put(weightColumn, tree.get(weightColumn));
            limitedInitializations.put(weightColumn, initializations.get(weightColumn));
        }

        Map<String, FeatureTransform> limitedTransforms = new HashMap<>();
        Map<String, ExecutionParams> limitedHistoricalFeatureParams = new HashMap<>();
        Map<String, AggregatorInfo> limitedFeatureToAggregator = new HashMap<>();
        Map<AggregatorInfo, HistoryAggregator> limitedHistoryAggregators = new LinkedHashMap<>();
        // Shared across all requested features so that each node is collected once.
        Set<String> visited = new HashSet<>();

        for (String feature : features) {
            traverse(feature, visited, (node, graph) -> {
                // init
                limitedTree.put(node, tree.get(node));

                // collect transforms
                if (transforms.containsKey(node)) {
                    limitedTransforms.put(node, transforms.get(node));
                }

                // collect initializations
                if (initializations.containsKey(node)) {
                    limitedInitializations.put(node, initializations.get(node));
                }

                // collect ExecutionParams and HistoryAggregators
                if (historicalFeaturesParams.containsKey(node)) {
                    limitedHistoricalFeatureParams.put(node, historicalFeaturesParams.get(node));
                    AggregatorInfo info = featureToAggregator.get(node);
                    limitedFeatureToAggregator.put(node, info);
                    // A fresh aggregator, so the limited graph starts with empty history.
                    limitedHistoryAggregators.put(info, info.initialize());
                }
            });
        }

        return new FeatureExecutionGraph(this.timestampPartitionColumn, this.seriesIdColumn, this.weightColumn, limitedTree, limitedTransforms,
            limitedInitializations, limitedHistoricalFeatureParams, limitedFeatureToAggregator, limitedHistoryAggregators);
    }

    private void traverse(String root, Set<String> visited, NodeHandler nodeHandler){
        if (visited.contains(root)){
            return;
        }
        visited.add(root);

        // Parents are handled before the node itself, giving a post-order in which each node
        // follows its ancestors.
        for (String p : tree.get(root)){ // move to parent nodes first
            traverse(p, visited, nodeHandler);
        }

        // Historical nodes also pull in the aggregator's aggregate inputs, which update evaluates
        // when pushing rows, plus its execution features.
        if (historicalFeaturesParams.containsKey(root)) { // only for Aggregators nodes
            for (String p : historyAggregators.get(featureToAggregator.get(root)).getAggregates()) {
                traverse(p, visited, nodeHandler);
            }
            for (String p : historyAggregators.get(featureToAggregator.get(root)).getExecutionFeatures()) {
                traverse(p, visited, nodeHandler);
            }
        }

        // The handler runs only after every ancestor of root has been handled.
        nodeHandler.run(root, this);
        // capture root node
        nodeHandler.run(root, this);
    }

    private FeatureSource evaluate(BaseDataStructure row, Set<Long> ignoreMask, Set<String> path, Map<String, Feature> calculated, String[] featureNames) {
        // The three special columns are evaluated before the requested names, each memoized in
        // calculated; a set column name missing from tree makes evaluate throw.
        Feature[] features = new Feature[featureNames.length];
        Map<String, Integer> indices = new HashMap<>();
        DateFeature dateFeature =  null;
        if (timestampPartitionColumn != null) {
            evaluate(row, ignoreMask, timestampPartitionColumn, path, calculated);
            dateFeature = (DateFeature) calculated.get(timestampPartitionColumn);
        }
        Feature seriesId = null;
        if (seriesIdColumn != null) {
            evaluate(row, ignoreMask, seriesIdColumn, path, calculated);
            seriesId = calculated.get(seriesIdColumn);
        }
        Feature weight = null;
        if (weightColumn != null) {
            evaluate(row, ignoreMask, weightColumn, path, calculated);
            weight = calculated.get(weightColumn);
        }
        for (int i = 0; i < featureNames.length; i++) {
            evaluate(row, ignoreMask, featureNames[i], path, calculated);
            features[i] = calculated.get(featureNames[i]);
            // Maps each name to its position in features, and if a name repeats, its last position
            // wins. Example: [x, y] gives {x:0, y:1}.
            indices.put(featureNames[i], i);
        }

        return new FeatureSource(dateFeature, seriesId, weight, featureNames, indices, features);
    }

    @FunctionalInterface
    public interface NodeHandler extends Serializable{
        void run(String feature, FeatureExecutionGraph graph);
    }

    // printing methods

    @Override
    public String toString() {
        // Lists every node as a numbered root, with its dependencies indented below it.
        return toString(tree.keySet());
    }

    public String toString(Collection<String> features) {
        StringBuilder sb = new StringBuilder();
        int index = 1;
        for (String s : features) {
            // A node shared by several roots is printed again under each one, since no visited set
            // is kept.
            appendRecursive(s, index + ". ", 0, sb);
            index++;
        }
        return sb.toString();
    }

    private void appendRecursive(String feature, String rootMarker, int depth, StringBuilder sb) {
        String tab = "    ";
        // Only the top level shows the numbered marker; deeper levels get four spaces per depth
        // and a star marker. Example: a transform root with one parent prints the root after 1.
        // and then the parent on the next line after four spaces and the star.
        String marker = depth == 0 ? rootMarker : "* ";
        for (int i = 0; i < depth; i++) {
            sb.append(tab);
        }
        sb.append(marker);
        if (initializations.containsKey(feature)) {
            sb.append(initializations.get(feature)).append(System.lineSeparator());
            return;
        }
        if (transforms.containsKey(feature)) {
            FeatureTransform transform = transforms.get(feature);
            sb.append(transform).append(System.lineSeparator());
            for (String c : transform.getParents()) {
                appendRecursive(c, rootMarker, depth + 1, sb);
            }
            return;
        }
        // Historical nodes print as name, a dash, then the aggregator name with the execution in
        // parentheses, followed by the aggregator's aggregate inputs and execution features. A
        // node in none of the maps prints only its marker, with no line break.
        if (featureToAggregator.containsKey(feature)) {
            AggregatorInfo info = featureToAggregator.get(feature);
            ExecutionParams params = historicalFeaturesParams.get(feature);
            sb.append(feature).append(" - ");
            sb.append(info.getName()).append("(").append(params.getExecution()).append(")").append(System.lineSeparator());
            for (String c : info.getAggregates()) {
                appendRecursive(c, rootMarker, depth + 1, sb);
            }
            for (String c : info.getExecutionFeatures()) {
                appendRecursive(c, rootMarker, depth + 1, sb);
            }
        }

    }
}
