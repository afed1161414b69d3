package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.mlops;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;
import com.dorralin.mlops.MLOps;
import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Builder for MLOps.
 */
public class MLOpsProxyBuilder {
    private final MLOps mlops;
    private final IPredictorInfo predictorInfo;

    /**
     * Empty implementation for cases when MLOps should be disabled.
     */
    public static class DoNothingMLOpsProxy implements MLOpsProxy {
        @Override
        public void reportStats(Message message) {
        }

        @Override
        public void shutdown() {
        }
    }

    /**
     * Constructor.
     * @param predictorInfo Information about predictor. It is used to decide which kind of proxy is created.
     * @throws Exception See @code{MLOps.setModelId} javadoc
     */
    public MLOpsProxyBuilder(IPredictorInfo predictorInfo) throws Exception {
        // The builder configures the shared MLOps instance, so every setter changes that single
        // object.
        this.mlops = MLOps.getInstance();
        mlops.setModelId(predictorInfo.getModelId());
        this.predictorInfo = predictorInfo;
    }

    /**
     * Sets deployment Id. See @code{MLOps.setDeploymentId} javadoc
     */
    public MLOpsProxyBuilder setDeploymentId(String deploymentId) throws Exception {
        mlops.setDeploymentId(deploymentId);
        return this;
    }

    /**
     * Sets sync reporting. See @code{MLOps.setSyncReporting} javadoc
     */
    public MLOpsProxyBuilder setSyncReporting() {
        mlops.setSyncReporting();
        return this;
    }

    /**
     * See @code{MLOps.setFilesystemSpooler} javadoc
     */
    public MLOpsProxyBuilder setFilesystemSpooler(String spoolerDirPath) throws Exception {
        mlops.setFilesystemSpooler(spoolerDirPath);
        return this;
    }

    /**
     * See @code{MLOps.agent} javadoc
     */
    public MLOpsProxyBuilder agent(String mlopsUrl, String drToken) throws Exception {
        mlops.agent(mlopsUrl, drToken);
        return this;
    }

    /**
     * See @code{MLOps.setConfig} javadoc
     */
    public MLOpsProxyBuilder setConfig(String key, String value) throws Exception {
        mlops.setConfig(key, value);
        return this;
    }

    /**
     * Calls MLOps.agentIsAvailable.
     *
     * @return True if agent is available
     */
    public static boolean agentIsAvailable() throws Exception {
        return  MLOps.agentIsAvailable();
    }

    /**
     * Initializes MLOps and returns a proxy which could be used later for reporting stats.
     * @return Proxy
     */
    public MLOpsProxy init() throws Exception {
        // The instance must be fully configured before init; the kind of predictor then decides
        // how prediction rows are converted.
        mlops.init();

        if (predictorInfo instanceof IClassificationPredictor) {
            return new BaseMLOpsProxy() {
                @Override
                protected Object createMlopsPrediction(LinkedHashMap<String, ?> pred) {
                    Map<String, Object> mlopsPred = new LinkedHashMap<>(pred.size());
                    for (Map.Entry<String, ?> pair : pred.entrySet()) {
                        String key = pair.getKey();
                        // Keeps only columns containing "_PREDICTION"; the class name is the text
                        // between the 7-character prefix and that suffix, so a key shorter than 7
                        // characters before the suffix throws StringIndexOutOfBoundsException.
                        int index = key.lastIndexOf("_PREDICTION");
                        if (index != -1) {
                            String mlopsKey = key.substring(7, index);
                            mlopsPred.put(mlopsKey, pair.getValue());
                        }
                    }
                    return mlopsPred;
                }
            };
        } else if (predictorInfo instanceof IRegressionPredictor) {
            return new BaseMLOpsProxy() {
                @Override
                protected Object createMlopsPrediction(LinkedHashMap<String, ?> pred) {
                    // A regression row reports its single "PREDICTION" value, or null when the
                    // column is absent.
                    return pred.get("PREDICTION");
                }
            };
        }
        // Predictors that are neither classification nor regression report nothing.
        return new DoNothingMLOpsProxy();
    }

    /**
     * Implementation of the @code{MLOpsProxy} interface which encapsulates the MLOps instance and the logic for
     * reporting the stats.
     */
    private abstract class BaseMLOpsProxy implements MLOpsProxy {

        @Override
        public void reportStats(Message message) {
            try {
                ArrayList<LinkedHashMap<String, ?>> output = message.getOutput();
                ArrayList<LinkedHashMap<String, ?>> input = message.getInput();
                // Rows are paired by index, so the input must have at least as many rows as the
                // output.
                int size = output.size();
                List<Map<String, Object>> features = new ArrayList<>(size);
                List<Object> preds = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    // Each input row is copied so the features list does not share the message's
                    // maps.
                    features.add(new LinkedHashMap<String, Object>(input.get(i)));
                    // convert the prediction row into the format expected by MLOps
                    preds.add(createMlopsPrediction(output.get(i)));
                }

                MLOpsPredictionsData predictionsData = new MLOpsPredictionsData();
                predictionsData.setFeatures(features);
                predictionsData.setPredictions(preds);
                mlops.reportPredictionsData(predictionsData);
                // The duration is converted from nanoseconds to milliseconds, for example
                // 2,500,000 ns becomes 2.5 ms.
                mlops.reportDeploymentStats(size, message.getDuration().toNanos() * 1e-6); // in milliseconds
            } catch (DRCommonException e) {
                // Only DRCommonException is logged and swallowed; any other exception propagates
                // to the caller.
                LoggerFactory.getLogger("application").error("Exception when report MLOPs", e);
            }
        }

        /**
         * Converts a prediction from our format to the MLOps format. It is different for classification and regression cases.
         * @param pred Single our prediction.
         * @return Single MLOps prediction.
         */
        protected abstract Object createMlopsPrediction(LinkedHashMap<String, ?> pred);

        @Override
        public void shutdown() {
            mlops.shutdown();
        }
    }
}
