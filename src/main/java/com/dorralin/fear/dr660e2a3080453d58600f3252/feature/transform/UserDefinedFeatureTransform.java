/*
 * Evaluates an arithmetic formula with exp4j, with variables bound to numeric input features, and
 * returns the result as a numeric feature. The constructor records which feature each formula
 * variable reads, and those features become the parents. On each transform call, comparison
 * operators, power, division and a three-argument "where" function are registered and the
 * expression is built. Each variable is then set from its feature's double value and the
 * expression is evaluated. An infinite result is reported as NaN.
 */
package com.dorralin.fear.dr660e2a3080453d58600f3252.feature.transform;

import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.Feature;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.FeatureSource;
import com.dorralin.fear.dr660e2a3080453d58600f3252.feature.NumericFeature;

import java.util.HashMap;
import java.util.Map;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

/**
 * Mathematical expression feature transform.
 */
class UserDefinedFeatureTransform extends BaseFeatureTransform implements FeatureTransform {

    private final String formula;
    /**
     * Keys are the variable names used in the formula, and values are the input feature names they
     * read from.
     */
    private final Map<String, String> varToFeature;

    UserDefinedFeatureTransform(String name, String formula, Map<String, String> varToFeature) {
        super(name, extractParents(varToFeature));
        this.formula = formula;
        this.varToFeature = varToFeature;
    }

    @Override
    public String getName() {
        return super.getFeatureName();
    }

    @Override
    public String[] getParents() {
        return super.getParents();
    }

    @Override
    public Feature transform(FeatureSource features) {
        // Indexes the incoming features by name so each variable's feature can be looked up
        // directly.
        Map<String, Feature> featuresMap = new HashMap<>();
        for (String f : features.getFeatureNames()) {
            featuresMap.put(f, features.get(f));
        }

        // The comparison operators return 1 or 0 and have a precedence just below addition. In "a
        // + b > c" the sum is therefore taken first, and only then compared.
        Operator gteq = new Operator(">=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... values) {
                if (values[0] >= values[1]) {
                    return 1d;
                }
                return 0d;
            }
        };

        Operator noteq = new Operator("!=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... values) {
                if (values[0] != values[1]) {
                    return 1d;
                }
                return 0d;
            }
        };

        Operator eq = new Operator("==", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... values) {
                if (values[0] == values[1]) {
                    return 1d;
                }
                return 0d;
            }
        };

        Operator gt = new Operator(">", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... values) {
                if (values[0] > values[1]) {
                    return 1d;
                }
                return 0d;
            }
        };

        Operator ls = new Operator("<", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... values) {
                if (values[0] < values[1]) {
                    return 1d;
                }
                return 0d;
            }
        };

        Operator lseq = new Operator("<=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
            @Override
            public double apply(double... values) {
                if (values[0] <= values[1]) {
                    return 1d;
                }
                return 0d;
            }
        };

        // With precedence 9999, "**" binds tighter than every other operator registered here, so
        // "2 * 3 ** 2" gives 18.
        Operator pow  = new Operator("**", 2, true, 9999) {
            @Override
            public double apply(double... values) {
                return Math.pow(values[0], values[1]);
            }
        };

        // This operator divides the raw doubles, so a zero divisor yields infinity or NaN as IEEE
        // arithmetic defines. Infinity is mapped to NaN after evaluation.
        Operator division = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
            @Override
            public double apply(double... values) {
                return values[0] / values[1];
            }
        };

        // The expression is rebuilt on every transform call. The variable names must be declared
        // here before values can be set below.
        Expression expresssion = new ExpressionBuilder(formula)
            .operator(gteq)
            .operator(gt)
            .operator(eq)
            .operator(noteq)
            .operator(ls)
            .operator(division)
            .operator(lseq)
            .operator(pow)
            .function(new Function("where", 3) {
                @Override
                public double apply(double... doubles) {
                    // The condition counts as true only when it equals exactly 1.0, which is what
                    // the comparison operators produce. For example, where(x > 0, x, 0) gives
                    // max(x, 0).
                    return doubles[0] == 1.0 ? doubles[1] : doubles[2];
                }
            })
            .variables(varToFeature.keySet())
            .build();

        // Every declared variable gets a value from its mapped feature before evaluation.
        for (String varName : varToFeature.keySet()) {
            expresssion.setVariable(varName, featuresMap.get(varToFeature.get(varName)).getDoubleValue());
        }

        double output = expresssion.evaluate();
        // Both positive and negative infinity become NaN, so downstream code sees a single
        // missing-value marker.
        if (Double.isInfinite(output)) {
            output = Double.NaN;
        }
        return new NumericFeature(getFeatureName(), output);
    }

    /**
     * The parents follow the iteration order of the map's values, which is set by the map the
     * caller passes in.
     */
    private static String[] extractParents(Map<String, String> varToFeature) {
        return varToFeature.values().toArray(new String[0]);
    }

    @Override
    public String toString() {
        return String.format("%s - %s", getFeatureName(), formula);
    }

}
