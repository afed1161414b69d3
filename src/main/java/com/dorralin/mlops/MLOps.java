package com.dorralin.mlops;

import com.dorralin.mlops.common.api.MLOpsPredictionsData;
import com.dorralin.mlops.common.config.MappedConfig;
import com.dorralin.mlops.common.enums.SpoolerType;
import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;
import com.dorralin.mlops.stats.MLOpsStatsInternal;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the monitoring library: configure the shared instance, init() it, report, and
 * shut it down. Its remote side is a stand-in: the monitoring agent and service can't be had
 * here, so agent() only logs its address and records go to the filesystem spooler.
 *
 * Settings are read from MLOPS_... keys, which start from the process environment and are
 * overridden by the setters and setConfig:
 * <ul>
 *   <li>MLOPS_DEPLOYMENT_ID (setDeploymentId), required;</li>
 *   <li>MLOPS_MODEL_ID (setModelId);</li>
 *   <li>MLOPS_FILESYSTEM_DIRECTORY (setFilesystemSpooler), the spool directory, required;</li>
 *   <li>MLOPS_ASYNC_REPORTING (false by default; setSyncReporting), MLOPS_SPOOLER_DATA_FORMAT
 *   (JSON or BYTE_ARRAY) and the queue settings read by the channels.</li>
 * </ul>
 */
public class MLOps {
    private static final Logger logger = LoggerFactory.getLogger(MLOps.class);
    /**
     * The constructor is package-private, so code outside this package shares this one instance
     * through getInstance().
     */
    private static final MLOps INSTANCE = new MLOps();
    // A class of the agent side; it is in the build only where the agent is.
    private static final String AGENT_CLASS = "com.dorralin.mlops.agent.aggregator.EventAggregator";

    /**
     * Built together with INSTANCE, so the environment is read once, when the class loads;
     * variables changed later are not seen.
     */
    private final MappedConfig config = new MappedConfig();
    /**
     * Null means not initialized. checkInitialized and shutdown both test it.
     */
    private Model model;

    MLOps() {
    }

    public static MLOps getInstance() {
        return INSTANCE;
    }

    public void setModelId(String modelId) {
        config.setValue("MLOPS_MODEL_ID", modelId);
    }

    public void setDeploymentId(String deploymentId) {
        config.setValue("MLOPS_DEPLOYMENT_ID", deploymentId);
    }

    /**
     * Each report is written before the report call returns.
     */
    public void setSyncReporting() {
        config.setValue("MLOPS_ASYNC_REPORTING", "false");
    }

    /**
     * Spools the records to files in the directory, which is created if missing.
     */
    public void setFilesystemSpooler(String spoolerDirPath) {
        config.setValue("MLOPS_FILESYSTEM_DIRECTORY", spoolerDirPath);
    }

    /**
     * Logs the address of the monitoring agent. The agent is not part of this build (see
     * agentIsAvailable), so nothing is sent to it; records still go to the configured spooler.
     */
    public void agent(String mlopsUrl, String apiToken) {
        logger.info("Monitoring agent at " + mlopsUrl + " not used; the agent is "
                    + (agentIsAvailable() ? "available" : "not in this build"));
    }

    public void setConfig(String key, String value) {
        config.setValue(key, value);
    }

    /**
     * @return whether the classes of the monitoring agent are in this build
     */
    public static boolean agentIsAvailable() {
        try {
            // Passing false only checks that the class can be found; its static initializers do
            // not run.
            Class.forName(AGENT_CLASS, false, MLOps.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts reporting with the current settings. A second call shuts the running reporting down
     * first.
     *
     * @throws DRApiException if the deployment id or the spool directory is not set
     */
    public void init() throws DRCommonException {
        // An empty id counts as unset. The check comes before shutdown(), so a failed init leaves
        // running reporting untouched.
        if (config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", "").isEmpty()) {
            throw new DRApiException("No deployment id: call setDeploymentId or set MLOPS_DEPLOYMENT_ID");
        }
        // Delivers and stops the previous model before it is replaced. Does nothing on the first
        // call.
        shutdown();
        model = new Model(config, SpoolerType.FILESYSTEM, new ArrayList<>());
    }

    /**
     * Reports features and predictions. The deployment and model ids are filled in where the data
     * has none.
     */
    public void reportPredictionsData(MLOpsPredictionsData predictionsData) throws DRCommonException {
        checkInitialized();
        // Only null ids are filled, and they are written into the caller's object.
        if (predictionsData.getDeploymentId() == null) {
            predictionsData.setDeploymentId(config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", ""));
        }
        if (predictionsData.getModelId() == null) {
            // The String cast selects the text path of getValueWithDefault. Without MLOPS_MODEL_ID
            // the model id stays null.
            predictionsData.setModelId(config.getValueWithDefault("MLOPS_MODEL_ID", (String) null));
        }
        model.reportPredictionsData(predictionsData);
    }

    public void reportDeploymentStats(long numPredictions, double predictionTimeMs) throws DRCommonException {
        checkInitialized();
        // The ids are read on every call, so setters used after init() affect later stats.
        model.reportDeploymentStats(config.getValueWithDefault("MLOPS_DEPLOYMENT_ID", ""),
                                    config.getValueWithDefault("MLOPS_MODEL_ID", (String) null),
                                    numPredictions, predictionTimeMs);
    }

    /**
     * Delivers what is still queued and stops reporting until the next init().
     */
    public void shutdown() {
        if (model == null) {
            return;
        }
        try {
            model.shutdown();
        } catch (DRCommonException e) {
            logger.error("Failed to shut down MLOps reporting: " + e.getMessage());
        }
        // Cleared even when shutdown failed, so report calls throw until the next init().
        model = null;
        logger.info("MLOps reporting stopped; " + MLOpsStatsInternal.getInstance());
    }

    private void checkInitialized() throws DRApiException {
        if (model == null) {
            throw new DRApiException("MLOps is not initialized: call init() first");
        }
    }
}
