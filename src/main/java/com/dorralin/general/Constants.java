/*
 * Registry of supported transformer, estimator, model and action codes. Each enum's static
 * initializer fills lookup tables: Transformers builds its own code-to-class map, Estimators fills
 * the shared estimator class map and blender set, and Action fills the set of estimators whose
 * transform is served as predict. getTransformerClass and getEstimatorClass turn a code into a
 * fully qualified class name under a fixed package and return an error message string for unknown
 * codes.
 */
package com.dorralin.general;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Constants implements Serializable {

    /**
     * Filled in the Estimators static initializer, so it holds entries only after that enum has
     * been initialized, which happens on first use of any of its constants or methods.
     */
    private static final Map<String, String> codeToClassEstimator = new HashMap<>();
    /**
     * Filled in the Action static initializer, which runs before any Action.fromString call can
     * read it.
     */
    private static final Set<String> uniEstimator = new HashSet<>();
    /**
     * Filled together with codeToClassEstimator in the Estimators initializer.
     */
    private static final Set<String> blenderEstimator = new HashSet<>();


    //transformers that we support out-of the box
    public enum Transformers implements Serializable {
        DP,
        PNIA,
        Clipper,
        BINNING,
        ASVR,
        PCCAT,
        OOH,
        CRED1b1,
        PNIA2,
        PNIA3,
        SRDT4,
        Clipper2,
        SquareClipper,
        BTRANSF_CLIP_NO_POLY,
        PTM2,
        BTRANSF4,
        CubeClipper,
        UNIF3,
        DIFF3,
        PNI2,
        PNI,
        ASVC,
        RBFSampler,
        CRED1,
        TextVectorizer,
        RATIO3,
        InverseClipper,
        BTRANSF6,
        SCTXT4,
        ORDCAT2,
        GS,
        RDT5,
        PDM3,
        Nystroem,
        RDT3,
        PDM2,
        PCS,
        RST,
        StandardScaler,
        CALIB,
        BINNING2,
        NDC,
        LINK,
        BIND,
        FDFEATS,
        FDFEATSPDM3,
        ST,
        PPCA,
        BaselineExtractor,
        KMeans,
        VWConverter,
        VWTXT2,
        HISTREG,
        BASEDEV,
        STANDRDT5,
        MCPICK,
        MSFEATS,
        FMULTINTER,
        SeriesScaling,
        SCALESTANDRDT5;

        /**
         * Class names come from plain concatenation, so each constant must match a class simple
         * name exactly, case included; PNIA maps to com.dorralin.transformers.PNIA.
         */
        private static final String PACKAGE = "com.dorralin.transformers.";
        private static final Map<String, String> CODE_TO_CLASS_TRANSFORMER;

        static {
            Map<String, String> codeToClassTransformer = new HashMap<>();
            // KMeans, ASVC and ASVR also exist in Estimators; the two enums are separate, so each
            // resolves into its own package.
            for (Transformers op : Transformers.values()) {
                codeToClassTransformer.put(op.name(), PACKAGE + op.name());
            }
            // Wrapped read-only, so nothing can change the table after class initialization.
            CODE_TO_CLASS_TRANSFORMER = Collections.unmodifiableMap(codeToClassTransformer);
        }
    }

    // estimators that we support out-of the box
    public enum Estimators implements Serializable {
        ASVC,
        ASVR,
        AutoTunedNGram,
        AVG2,
        AVGBL,
        CART,
        DUMMY,
        EqClassifier,
        GBM,
        GLM,
        GLM2,
        LGBM,
        Linear,
        MEDBL,
        MetaForest,
        RF,
        SKDUMMY,
        TWSL2,
        XGAM,
        XGAM2,
        XGB,
        LinearGAM,
        PLS,
        SGD,
        AutoTunedNGramModeler,
        BaseModeler,
        TransformedInputModeler,
        XLModeler,
        XLFModeler,
        TwoStagesEureqaModeler,
        TwoStagesModeler,
        TwoStagesRatingTableModeler,
        TwoStagesRatingTableModeler2,
        GLMG_with_inf_Code,
        GLMG_with_neg_inf_Code,
        GLMG_with_nan_inf_Code,
        RatingTableModel,
        ModelCollectionModeler,
        ForecastDistanceModeler,
        KMeans,
        KNN,
        VW,
        AUTOARIMA_CODE,
        VARMAX_CODE,
        SVR,
        XRULEFIT,
        Keras;

        public static final String PACKAGE = "com.dorralin.estimators.";

        static {
            for (Estimators op : Estimators.values()) {
                codeToClassEstimator.put(op.name(), PACKAGE + op.name());
            }
            // Six codes qualify as blenders; isBlenderCandidate matches them by exact,
            // case-sensitive name.
            blenderEstimator.add(AVGBL.name());
            blenderEstimator.add(MEDBL.name());
            blenderEstimator.add(Linear.name());
            blenderEstimator.add(GLM.name());
            blenderEstimator.add(LGBM.name());
            blenderEstimator.add(AVG2.name());
        }

        public static boolean isBlenderCandidate(String name) {
            return blenderEstimator.contains(name);
        }
    }


    //model types that we support out-of the box
    public enum Model implements Serializable {
        REGRESSION("regression"),
        CLASSIFICATION("classification"),
        BINARY_CLASSIFICATION("binaryClassification"),
        NON_IMPLEMENTED("non implemented");

        private final String type;
        private static final Map<String, Model> stringToEnum;

        static {
            // Keys are the type strings such as "binaryClassification", not constant names, so
            // fromString("BINARY_CLASSIFICATION") gives NON_IMPLEMENTED.
            stringToEnum = new HashMap<>();
            for (Model op : Model.values()) {
                stringToEnum.put(op.type, op);
            }
        }

        Model(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Any string not in the table, null included, resolves to NON_IMPLEMENTED instead of
         * throwing.
         */
        public static Model fromString(String action) {
            return stringToEnum.getOrDefault(action, NON_IMPLEMENTED);
        }
    }


    //actions that we support out-of the box
    public enum Action implements Serializable {
        TRANSFORM("transform"),
        PREDICT("predict"),
        PREDICT_MARGIN("predict_margin"),
        IDLE("idle"),
        NON_IMPLEMENTED("non implemented");

        private String action;
        private static final Map<String, Action> stringToEnum;

        static {
            stringToEnum = new HashMap<>();
            for (Action op : Action.values()) {
                stringToEnum.put(op.action, op);
            }
            uniEstimator.add(Estimators.AutoTunedNGram.name());
            uniEstimator.add(Estimators.AutoTunedNGramModeler.name());
            uniEstimator.add(Estimators.ASVC.name());
            uniEstimator.add(Estimators.ASVR.name());
            uniEstimator.add(Estimators.BaseModeler.name());
            uniEstimator.add(Estimators.GLMG_with_inf_Code.name());
            uniEstimator.add(Estimators.GLMG_with_nan_inf_Code.name());
            uniEstimator.add(Estimators.GLMG_with_neg_inf_Code.name());
            uniEstimator.add(Estimators.BaseModeler.name());
            uniEstimator.add(Estimators.BaseModeler.name());
            uniEstimator.add(Estimators.ModelCollectionModeler.name());
            uniEstimator.add(Estimators.RatingTableModel.name());
            uniEstimator.add(Estimators.TransformedInputModeler.name());
            uniEstimator.add(Estimators.TwoStagesEureqaModeler.name());
            uniEstimator.add(Estimators.TwoStagesModeler.name());
            uniEstimator.add(Estimators.TwoStagesRatingTableModeler.name());
            uniEstimator.add(Estimators.TwoStagesRatingTableModeler2.name());
            uniEstimator.add(Estimators.XLModeler.name());
        }

        Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        // a transform on an estimator that only predicts is treated as a predict
        public static Action fromString(String action, String code) {
            // ("transform", "XLModeler") gives PREDICT, ("transform", "GBM") stays TRANSFORM, and
            // any other action is returned unchanged whatever the code.
            Action a = stringToEnum.getOrDefault(action, NON_IMPLEMENTED);
            if (a == TRANSFORM && uniEstimator.contains(code)) {
                return PREDICT;
            }
            return a;
        }

        /**
         * Ignores the estimator code, so transform stays TRANSFORM for every estimator.
         */
        public static Action fromString(String action) {
            return stringToEnum.getOrDefault(action, NON_IMPLEMENTED);
        }
    }

    /**
     * An unknown code yields a message such as "The class [XYZ] is not found" rather than null, so
     * a non-null result does not prove the code is known.
     */
    static String getTransformerClass(String code) {
        return Transformers.CODE_TO_CLASS_TRANSFORMER.getOrDefault(code, String.format("The class [%s] is not found", code));
    }

    /**
     * Same fallback as getTransformerClass, reading the map that the Estimators initializer fills.
     */
    static String getEstimatorClass(String code) {
        return codeToClassEstimator.getOrDefault(code, String.format("The class [%s] is not found", code));
    }

}
