/*
 * Keeps a raw feature contribution and the same contribution relative to others, and grades the
 * relative value into a strength. The grade's cut-offs depend on how many features the explanation
 * parameters describe. The raw value is reported as the strength score, and the grade drives the
 * text form.
 */
package com.dorralin.prediction;

public class ExplanationImpl implements Explanation {
    private final String featureName;
    private final String featureValue;
    /**
     * Raw contribution, returned unchanged by getStrengthScore.
     */
    private final double absoluteMetric;
    /**
     * Signed value whose sign and size alone pick the strength grade.
     */
    private final double relativeMetric;
    private final ExplanationType type;
    private final ExplanationParams params;

    public ExplanationImpl(String featureName, String featureValue, double absoluteMetric, double relativeMetric, ExplanationType type, ExplanationParams params) {
        this.featureName = featureName;
        this.featureValue = featureValue;
        this.absoluteMetric = absoluteMetric;
        this.relativeMetric = relativeMetric;
        this.type = type;
        this.params = params;
    }

    @Override
    public String getFeatureName() {
        return featureName;
    }

    @Override
    public String getFeatureValue() {
        return featureValue;
    }

    @Override
    public double getStrengthScore() {
        return absoluteMetric;
    }

    @Override
    public ExplanationType getType() {
        return type;
    }

    @Override
    public ExplanationStrength getStrength() {
        // The number of feature-impact entries sets the cut-offs. With one feature, any magnitude
        // from 0.001 up is strong. With two, above 0.75 is strong and above 0.25 is medium. Ten or
        // more features use fixed cut-offs of 0.2 and 0.05.
        if (params.getFeatureImpact().size() == 1) {
            if (Math.abs(relativeMetric) < 0.001) {
                // A value of exactly zero is not above zero, so it grades as MINUS_ZERO, and the
                // same holds in every branch.
                return relativeMetric > 0 ? ExplanationStrength.PLUS_ZERO : ExplanationStrength.MINUS_ZERO;
            } else {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_STRONG : ExplanationStrength.MINUS_STRONG;
            }
        } else if (params.getFeatureImpact().size() == 2) {
            if (Math.abs(relativeMetric) > 0.75) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_STRONG : ExplanationStrength.MINUS_STRONG;
            } else if (Math.abs(relativeMetric) > 0.25) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_MEDIUM : ExplanationStrength.MINUS_MEDIUM;
            } else if (Math.abs(relativeMetric) < 0.001) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_ZERO : ExplanationStrength.MINUS_ZERO;
            } else {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_SMALL : ExplanationStrength.MINUS_SMALL;
            }
        } else if (params.getFeatureImpact().size() < 10) {
            // For three to nine features the cut-offs shrink as the count grows. For example, four
            // features make a value strong above 2/4 = 0.5 and medium above 1/8 = 0.125. An empty
            // map also lands here, where division by zero gives infinite cut-offs, so only the
            // zero or small grades can result.
            if (Math.abs(relativeMetric) > 2.0 / params.getFeatureImpact().size()) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_STRONG : ExplanationStrength.MINUS_STRONG;
            } else if (Math.abs(relativeMetric) > 1.0 / (2 * params.getFeatureImpact().size())) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_MEDIUM : ExplanationStrength.MINUS_MEDIUM;
            } else if (Math.abs(relativeMetric) < 0.001) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_ZERO : ExplanationStrength.MINUS_ZERO;
            } else {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_SMALL : ExplanationStrength.MINUS_SMALL;
            }
        } else {
            if (Math.abs(relativeMetric) > 0.2) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_STRONG : ExplanationStrength.MINUS_STRONG;
            } else if (Math.abs(relativeMetric) > 0.05) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_MEDIUM : ExplanationStrength.MINUS_MEDIUM;
            } else if (Math.abs(relativeMetric) < 0.001) {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_ZERO : ExplanationStrength.MINUS_ZERO;
            } else {
                return relativeMetric > 0 ? ExplanationStrength.PLUS_SMALL : ExplanationStrength.MINUS_SMALL;
            }
        }
    }

    @Override
    public String toString() {
        // Renders name=value:"grade", for example age=42:"++" for a medium positive contribution.
        return String.format("%s=%s:\"%s\"", featureName, featureValue, getStrength());
    }
}
