/*
 * Describes one feature's contribution to a prediction: the feature's name and value as text, a
 * numeric strength, the explanation method and a graded strength. The strength grades render as
 * short plus or minus symbols.
 */
package com.dorralin.prediction;

public interface Explanation {
    String getFeatureName();
    String getFeatureValue();
    double getStrengthScore();
    ExplanationType getType();
    ExplanationStrength getStrength();

    enum ExplanationType {
        XEMP
    }

    enum ExplanationStrength {
        PLUS_STRONG, PLUS_MEDIUM, PLUS_SMALL, PLUS_ZERO,
        MINUS_STRONG, MINUS_MEDIUM, MINUS_SMALL, MINUS_ZERO;

        /**
         * Each of the eight constants maps to a symbol: three signs for strong, two for medium,
         * one for small, and a leading < for near zero, so MINUS_MEDIUM prints as --. The default
         * branch only satisfies the compiler, since every constant has its own case.
         */
        @Override
        public String toString() {
            switch (this) {
                case PLUS_ZERO:
                    return "<+";
                case MINUS_ZERO:
                    return "<-";
                case PLUS_SMALL:
                    return "+";
                case MINUS_SMALL:
                    return "-";
                case PLUS_MEDIUM:
                    return "++";
                case PLUS_STRONG:
                    return "+++";
                case MINUS_MEDIUM:
                    return "--";
                case MINUS_STRONG:
                    return "---";
                default:
                    return super.toString();
            }
        }
    }
}
