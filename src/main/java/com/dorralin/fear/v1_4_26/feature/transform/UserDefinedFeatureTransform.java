/*
 * Evaluates a user formula with the exp4j library and returns the result as a numeric feature.
 * Each formula variable is bound to the double value of the parent feature it maps to. On every
 * transform call the extra operators and the where function are rebuilt, the expression is built
 * with the map's keys declared as variables, each variable is set, and the expression is
 * evaluated. Parents come from the map's values, so the feature source must supply them by name.
 * An infinite result is reported as NaN.
 */
package com.dorralin.fear.v1_4_26.feature.transform;

import com.dorralin.fear.v1_4_26.feature.Feature;
import com.dorralin.fear.v1_4_26.feature.FeatureSource;
import com.dorralin.fear.v1_4_26.feature.NumericFeature;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

/**
 * User defined transformations use the exp4j library
 * for calculating column results based on user-defined formulas.
 *
 */
class UserDefinedFeatureTransform extends BaseFeatureTransform implements FeatureTransform {
    private final String formula;
    /**
     * Keys are variable names used in the formula. Values are the feature names read for those
     * variables, and they also serve as this transform's parents.
     */
    private final Map<String, String> varToFeature;

    UserDefinedFeatureTransform(String name, String formula, Map<String, String> varToFeature) {
        // extractParents is static, so it can run before the superclass constructor.
        super(name, extractParents(varToFeature));
        this.formula = formula;
        this.varToFeature = varToFeature;
    }

    @Override
    public String getName() {
        return getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Inputs are indexed by feature name, so each variable finds its feature regardless of its
        // position in the source.
        Map<String, Feature> featuresMap = new HashMap<>();
        for (String f : features.getFeatureNames()) {
            featuresMap.put(f, features.get(f));
        }
        // Operators added on top of the exp4j library:
        // >, >=, <, <=, ==, !=, ** and an overridden /
        Operator gteq = new Operator(">=", 2, true, 499) {
            @Override
            public double apply(double[] values) {
                if (values[0] >= values[1]) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        // Uses Java double comparison, so NaN != NaN yields 1 and NaN == NaN yields 0.
        Operator noteq = new Operator("!=", 2, true, 499) {
            @Override
            public double apply(double[] values) {
                if (values[0] != values[1]) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        Operator eq = new Operator("==", 2, true, 499) {
            @Override
            public double apply(double[] values) {
                if (values[0] == values[1]) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        Operator gt = new Operator(">", 2, true, 499) {
            @Override
            public double apply(double[] values) {
                if (values[0] > values[1]) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        Operator ls = new Operator("<", 2, true, 499) {
            @Override
            public double apply(double[] values) {
                if (values[0] < values[1]) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        Operator lseq = new Operator("<=", 2, true, 499) {
            @Override
            public double apply(double[] values) {
                if (values[0] <= values[1]) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        // Left-associative at precedence 9999, so "2 ** 3 ** 2" is evaluated as (2 ** 3) ** 2 =
        // 64.
        Operator pow = new Operator("**", 2, true, 9999) {
            @Override
            public double apply(double[] values) {
                return Math.pow(values[0], values[1]);
            }
        };
        // Plain Java double division with no exception. 1 / 0 gives Infinity, which becomes NaN
        // below, and 0 / 0 gives NaN.
        Operator division = new Operator("/", 2, true, 1000) {
            @Override
            public double apply(double[] values) {
                return values[0] / values[1];
            }
        };
        Expression expresssion;
        ExpressionBuilder expressionBuilder = new ExpressionBuilder(formula).operator(gteq).operator(gt).operator(eq)
            .operator(noteq).operator(ls).operator(division).operator(lseq).operator(pow).function(new Function(
                "where", 3) {
                // Only a condition of exactly 1 selects the second argument; 0, 2 or NaN select
                // the third. Both branch values are already computed before this runs, and
                // comparisons yield exactly 1 or 0, so they work as conditions.
                @Override
                public double apply(double... doubles) {
                    // doubles[0] is the test expression which returns boolean values
                    return (doubles[0] == 1) ? doubles[1] : doubles[2];
                }
            });
        // Declaring the map keys as variables before building lets the parser accept those names
        // as variables.
        expresssion = expressionBuilder.variables(varToFeature.keySet()).build();

        for (String varName : varToFeature.keySet()) {
            // Each variable gets the double value of its mapped feature. Two variables may map to
            // the same feature.
            expresssion.setVariable(varName, featuresMap.get(varToFeature.get(varName)).getDoubleValue());
        }
        double output = expresssion.evaluate();
        // Both infinities become NaN. A NaN result passes through unchanged.
        if (Double.isInfinite(output)) {
            output = Double.NaN;
        }
        return new NumericFeature(getFeatureName(), output);
    }

    private static String[] extractParents(Map<String, String> varToFeature) {
        // Returns the map's values in its iteration order and keeps duplicates, so two variables
        // mapped to one feature list that feature twice.
        return varToFeature.values().toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.format("%s - %s", getFeatureName(), formula);
    }
}
