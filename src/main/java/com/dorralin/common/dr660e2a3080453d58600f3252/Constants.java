/*
 * Resolves short model codes to fully qualified class names and parses lowercase text into enum
 * values. Transformers and Estimators each build an unmodifiable map at class load, from every
 * constant's name to a class in a sibling package. That package name is made by replacing "common"
 * in this package's name with "transformers" or "estimators". Model, Action and
 * ModelAggregationType turn strings into constants and return a default constant, not an
 * exception, when the text is unknown or null. getTransformerClass and getEstimatorClass check the
 * enum maps first and then a small table of extra codes.
 */
package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Constants implements Serializable {

    public enum Transformers implements Serializable {
        DP, PNIA, Clipper, BINNING,ASVR, PCCAT, OOH, CRED1b1, PNIA2, PNIA3, SRDT4, Clipper2, SquareClipper,
        BTRANSF_CLIP_NO_POLY, PTM2, BTRANSF4, CubeClipper, UNIF3, DIFF3,PNI2,PNI,ASVC,RBFSampler,CRED1,TextVectorizer,RATIO3,
        InverseClipper, BTRANSF6, SCTXT4, ORDCAT2, GS, RDT5, PDM3, Nystroem, RDT3, PDM2, PCS, RST,
        StandardScaler, CALIB, BINNING2, NDC, LINK, BIND, FDFEATS, FDFEATSPDM3, ST, PPCA, BaselineExtractor,
        KMeans, VWConverter, VWTXT2, HISTREG, BASEDEV, STANDRDT5, MCPICK, MSFEATS,
        FMULTINTER, SeriesScaling, SCALESTANDRDT5,LOGT;
        /**
         * String.replace changes every occurrence of "common", and concat adds the trailing dot,
         * so PACKAGE + "PTM2" gives "com.dorralin.transformers.<same last segment>.PTM2".
         */
        private static final String PACKAGE = Constants.Transformers.class.getPackage().getName().replace("common",
                "transformers").concat(".");
        /**
         * Keys are the constant names exactly as spelled, so lookups are case-sensitive: "ptm2" is
         * not found while "PTM2" is.
         */
        private static final Map<String, String> CODE_TO_CLASS_TRANSFORMER;
        static {
            Map<String, String> codeToClassTransformer = new HashMap<>();
            for (Transformers op : Transformers.values()) {
                codeToClassTransformer.put(op.name(), PACKAGE + op.name());
            }
            CODE_TO_CLASS_TRANSFORMER = Collections.unmodifiableMap(codeToClassTransformer);
        }
    }

    public enum Estimators implements Serializable {
        ASVC,ASVR,AutoTunedNGram,AVG2,AVGBL,CART,DUMMY,EqClassifier,GBM,GLM,GLM2,LGBM,Linear,MEDBL,MetaForest,RF,SKDUMMY,TWSL2,
        XGAM,XGAM2,XGB,LinearGAM,PLS,SGD,
        AutoTunedNGramModeler,BaseModeler,
        TransformedInputModeler,XLModeler,SIDModeler,XLFModeler,TwoStagesEureqaModeler,TwoStagesModeler,TwoStagesRatingTableModeler,TwoStagesRatingTableModeler2,
        GLMG_with_inf_Code,GLMG_with_neg_inf_Code,GLMG_with_nan_inf_Code,
        RatingTableModel, ModelCollectionModeler,ForecastDistanceModeler,KMeans,KNN,VW,AUTOARIMA_CODE,VARMAX_CODE,SVR,XRULEFITC,Keras,ADISOFOR_CAL;
        /**
         * Names such as ASVC, ASVR and KMeans exist in both enums, and each resolves into its own
         * package, so which lookup method a caller uses decides the class.
         */
        private static final String PACKAGE = Constants.Estimators.class.getPackage().getName().replace("common",
                "estimators").concat(".");
        private static final Map<String, String> CODE_TO_CLASS_ESTIMATOR;
        /**
         * Read only through isBlenderCandidate.
         */
        private static final Set<String> BLENDER_ESTIMATORS;

        static {
            Map<String, String> codeToClassEstimator = new HashMap<>();
            for (Estimators op : Estimators.values()) {
                codeToClassEstimator.put(op.name(), PACKAGE + op.name());
            }
            CODE_TO_CLASS_ESTIMATOR = Collections.unmodifiableMap(codeToClassEstimator);
            Set<String> blenderEstimators = new HashSet<>();
            blenderEstimators.add(AVGBL.name());
            blenderEstimators.add(MEDBL.name());
            blenderEstimators.add(Linear.name());
            blenderEstimators.add(GLM.name());
            blenderEstimators.add(LGBM.name());
            blenderEstimators.add(AVG2.name());
            blenderEstimators.add(PLS.name());
            BLENDER_ESTIMATORS = Collections.unmodifiableSet(blenderEstimators);
        }


        /**
         * Exact, case-sensitive match against the seven names added above; a null name returns
         * false.
         */
        public static boolean isBlenderCandidate(String name) {
            return BLENDER_ESTIMATORS.contains(name);
        }
    }

    public enum Model implements Serializable{
        REGRESSION("regression"),
        CLASSIFICATION("classification"),
        BINARY_CLASSIFICATION("binaryClassification"),
        GENERIC("generic"),
        NON_IMPLEMENTED("non implemented");
        private final String type;
        Model(final String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Filled after the constants exist, because a static initializer in an enum runs after all
         * of its constants are constructed.
         */
        private static final Map<String, Model> STRING_TO_ENUM;
        static {
            Map<String, Model> stringToModel = new HashMap<>();
            for (Model op : Model.values()) {
                stringToModel.put(op.type, op);
            }
            // Extra spellings: "binary" and "multiclass" resolve to the same constants as
            // "binaryClassification" and "classification".
            stringToModel.put("binary", BINARY_CLASSIFICATION);
            stringToModel.put("multiclass", CLASSIFICATION);
            stringToModel.put("generic", GENERIC);
            STRING_TO_ENUM = Collections.unmodifiableMap(stringToModel);
        }

        /**
         * For example, "binary" gives BINARY_CLASSIFICATION, while "Regression" gives
         * NON_IMPLEMENTED because keys are case-sensitive; the text "non implemented" also maps to
         * NON_IMPLEMENTED.
         */
        public static Model fromString(String action) {
            return STRING_TO_ENUM.getOrDefault(action, NON_IMPLEMENTED);
        }
    }

    public enum Action implements Serializable{
        TRANSFORM("transform"),
        PREDICT("predict"),
        PREDICT_MARGIN("predict_margin"),
        IDLE("idle"),
        NON_IMPLEMENTED("non implemented");
        private final String action;
        private static final Map<String, Action> STRING_ACTION_MAP;
        /**
         * Estimator codes for which a requested transform is run as a predict.
         */
        private static final Set<String> UNI_ESTIMATORS;

        static {
            Map<String, Action> stringToEnum = new HashMap<>();
            for (Action op : Action.values()) {
                stringToEnum.put(op.action, op);
            }
            STRING_ACTION_MAP = Collections.unmodifiableMap(stringToEnum);

            Set<String> uniEstimators = new HashSet<>();
            uniEstimators.add(Estimators.AutoTunedNGram.name());
            uniEstimators.add(Estimators.AutoTunedNGramModeler.name());
            uniEstimators.add(Estimators.ASVC.name());
            uniEstimators.add(Estimators.ASVR.name());
            uniEstimators.add(Estimators.BaseModeler.name());
            uniEstimators.add(Estimators.GLMG_with_inf_Code.name());
            uniEstimators.add(Estimators.GLMG_with_nan_inf_Code.name());
            uniEstimators.add(Estimators.GLMG_with_neg_inf_Code.name());
            uniEstimators.add(Estimators.BaseModeler.name());
            uniEstimators.add(Estimators.BaseModeler.name());
            uniEstimators.add(Estimators.ModelCollectionModeler.name());
            uniEstimators.add(Estimators.RatingTableModel.name());
            uniEstimators.add(Estimators.TransformedInputModeler.name());
            uniEstimators.add(Estimators.TwoStagesEureqaModeler.name());
            uniEstimators.add(Estimators.TwoStagesModeler.name());
            uniEstimators.add(Estimators.TwoStagesRatingTableModeler.name());
            uniEstimators.add(Estimators.TwoStagesRatingTableModeler2.name());
            uniEstimators.add(Estimators.XLModeler.name());

            UNI_ESTIMATORS = Collections.unmodifiableSet(uniEstimators);

        }

        Action(final String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }

        /**
         * For example, ("transform", "XLModeler") gives PREDICT, ("transform", "RF") stays
         * TRANSFORM, and ("predict", anything) stays PREDICT. A null code never matches the set,
         * so the parsed action is kept.
         */
        public static Action fromString(String action, String code) {
            Action a = STRING_ACTION_MAP.getOrDefault(action, NON_IMPLEMENTED);
            // for Transform - if it is estimator - use different default
            if (a == TRANSFORM && UNI_ESTIMATORS.contains(code)) {
                a = PREDICT;
            }
            return a;
        }

        /**
         * Unlike the two-argument form, this never turns TRANSFORM into PREDICT.
         */
        public static Action fromString(String action) {
            return STRING_ACTION_MAP.getOrDefault(action, NON_IMPLEMENTED);
        }

    }

    public enum ModelAggregationType implements Serializable{
        REGULAR("regular"),
        FD_SPLITS("fd_splits"),
        COMBINED("combined");
        private final String type;
        ModelAggregationType(final String type) {
            this.type = type;
        }

        private static final Map<String, ModelAggregationType> STRING_TO_ENUM;
        static {
            Map<String, ModelAggregationType> stringToModel = new HashMap<>();
            for (ModelAggregationType op : ModelAggregationType.values()) {
                stringToModel.put(op.type, op);
            }
            STRING_TO_ENUM = Collections.unmodifiableMap(stringToModel);
        }

        /**
         * Unknown or null text falls back to REGULAR rather than to a non-implemented value.
         */
        public static ModelAggregationType fromString(String action) {
            return STRING_TO_ENUM.getOrDefault(action, REGULAR);
        }

        public String getType() {
            return type;
        }
    }

    /**
     * The alias table is rebuilt on every call. "PTM3" resolves to the PTM2 class. An unmatched
     * code yields the message "The class [XYZ] is not found" rather than null, so callers receive
     * that text as if it were a class name.
     */
    public static String getTransformerClass(final String code) {
        final Map<String, String> originalTasksToJava = new HashMap<String, String>();
        originalTasksToJava.put("PTM3", Transformers.PACKAGE + "PTM2");
        String clazz = Transformers.CODE_TO_CLASS_TRANSFORMER.get(code);
        if (clazz == null) {
            clazz = originalTasksToJava.getOrDefault(code, String.format("The class [%s] is not found", code));
        }
        return clazz;
    }

    /**
     * Five codes with no constant of their own resolve to BaseModeler; anything else unmatched
     * yields the "not found" message string, built the same way as in getTransformerClass.
     */
    public static String getEstimatorClass(final String code) {
        final Map<String, String> originalTasksToJava = new HashMap<String, String>();
        originalTasksToJava.put("LENETCDWC", Estimators.PACKAGE + "BaseModeler");
        originalTasksToJava.put("KERASC", Estimators.PACKAGE + "BaseModeler");
        originalTasksToJava.put("DTC", Estimators.PACKAGE + "BaseModeler");
        originalTasksToJava.put("SHAPRFR", Estimators.PACKAGE + "BaseModeler");
        originalTasksToJava.put("LRCD", Estimators.PACKAGE + "BaseModeler");
        String clazz = Estimators.CODE_TO_CLASS_ESTIMATOR.get(code);
        if (clazz == null) {
            clazz = originalTasksToJava.getOrDefault(code, String.format("The class [%s] is not found", code));
        }
        return clazz;
    }

}
