/*
 * Forwards prediction-explanation calls to static methods of a class looked up by name at run
 * time, leaving no compile-time dependency on that class. Each wrapper finds its method by name
 * and exact parameter types on every call, invokes it with a null receiver and casts the boxed
 * result back. A missing class or method, or a failure while invoking, surfaces as
 * UnsupportedOperationException.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.BaseDataStructure;
import com.dorralin.common.dr660e2a3080453d58600f3252.tuple.Tuple;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.Score;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class ExplanationUtilWraper {
    private final static String EXPLANATION_UTIL_CLASS_NAME = "com.dorralin.prediction.ExplanationUtil";

    /**
     * The lookup is repeated on every call; the given parameter types must match the target's
     * declared ones exactly, primitives included, or getMethod fails.
     */
    private static Method getExplanationMethod(String methodName, Class<?>... methodParamTypes) {
        try {
            Class<?> explanationClass = Class.forName(EXPLANATION_UTIL_CLASS_NAME);
            return explanationClass.getMethod(methodName, methodParamTypes);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            String errorMessage = "Prediction explanations are not supported by this model.";
            throw new UnsupportedOperationException(errorMessage, e);
        }
    }


    static List<Explanation> computeExplanations(List<BaseDataStructure> dpOutputs,
                                                             List<Tuple<String, Double>> RowResultsContext,
                                                             ExplanationParams explanationParams) {
        try {
            final Method method = getExplanationMethod("computeExplanations",
                    List.class, List.class, ExplanationParams.class);
            // A null receiver works only for static methods; the unchecked cast assumes the target
            // returns a list of Explanation.
            return (List<Explanation>) (method.invoke(null, dpOutputs, RowResultsContext, explanationParams));
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Access or invocation failures get a fixed message, distinct from the one used when
            // the class or method is missing.
            throw new UnsupportedOperationException("Prediction Explanations are not supported.");
        }
    }
    static Score<Double> initializeRegressionScore(double v, List<Explanation> explanations) {
        try {
            // The double argument is boxed by invoke and matched against the declared double
            // parameter.
            return (Score<Double>)getExplanationMethod("initializeRegressionScore",
                    double.class,
                    List.class).invoke(null, v, explanations);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new UnsupportedOperationException("Prediction Explanations are not supported.");
        }
    }

    static Score<Map<String, Double>> initializeClassificationScore(Map<String, Double> map, List<Explanation> explanations) {
        try {
            return (Score<Map<String, Double>>) getExplanationMethod("initializeClassificationScore",
                    Map.class,
                    List.class).invoke(null, map, explanations);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new UnsupportedOperationException("Prediction Explanations are not supported.");
        }
    }

    static double computeScore(double rawResult, double[] bias, double[] scale, boolean isClassification, String unit) {
        try {
            final Method method = getExplanationMethod("computeScore",
                    double.class, double[].class, double[].class, boolean.class, String.class);
            // The Double that invoke returns is unboxed by the cast, so a null return would throw
            // NullPointerException.
            return (double) method.invoke(null, rawResult, bias, scale, isClassification, unit);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new UnsupportedOperationException("Prediction Explanations are not supported.");
        }
    }

    static boolean performExplanation(List<BaseDataStructure> dpOutputs, double v, ExplanationParams explanationParams) {
        try {
            // The Boolean result is unboxed by the cast, so a null return would throw
            // NullPointerException.
            return (boolean) getExplanationMethod("performExplanation",
                    List.class, double.class, ExplanationParams.class).invoke(null, dpOutputs, v, explanationParams);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new UnsupportedOperationException("Prediction Explanations are not supported.");
        }
    }

}
