/*
 * Builds a predictor from a config file on disk. It parses the config once with a ConfigReader to
 * choose the predictor kind, then reads the blueprint through BluePrintFacade.readFromFileSystem
 * and wraps it in the matching facade and predictor pair. The order of the checks decides the
 * kind: a generic model type comes first, then the time-series flag, then the regression type, and
 * everything else becomes classification.
 */
package com.dorralin.prediction.dr660e2a3080453d58600f3252;

import com.dorralin.common.dr660e2a3080453d58600f3252.Constants;
import com.dorralin.general.dr660e2a3080453d58600f3252.BluePrintFacade;
import com.dorralin.prediction.IPredictorInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BlueprintFacadeModel {

/*
  @param pathToConfigFile
         path of the model config file, <root>/dr<id>/bp.json; the model parameters are read
         from <root>/dr<lid>/...
  @returns the appropriate predictor for this model type, based on the config
 */
public static <T extends IPredictorInfo> T loadFromFilesystem(String pathToConfigFile) throws IOException {
    // read the config first to decide which predictor to build
    java.nio.file.Path  pathToConfigParent = Paths.get(pathToConfigFile);
    com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader cr = new com.dorralin.general.dr660e2a3080453d58600f3252.ConfigReader(
            Files.newInputStream(pathToConfigParent));

    // GENERIC is tested before the time-series flag, so a generic time-series model still gets
    // GenericPredictorImpl, and isTS is passed on as its multi-row flag.
    if (cr.getConfigModel().type == Constants.Model.GENERIC) {
        return (T) new GenericPredictorImpl(
                new GenericBlueprintFacade(
                        BluePrintFacade.readFromFileSystem(pathToConfigFile, false),
                        cr.getConfigBluePrint().isTS()
                )
        );
    } else if (cr.getConfigBluePrint().isTS()) {
        // Reached only by non-generic models whose blueprint is time-series. Because this test
        // comes before the regression test, a time-series regression model lands here and not in
        // RegressionPredictorImpl.
        return (T) new TimeSeriesRegressionPredictorImpl(
                new TimeSeriesBlueprintFacade(
                    BluePrintFacade.readFromFileSystem(pathToConfigFile, false)
                )
        );
    } else if (cr.getConfigModel().type == Constants.Model.REGRESSION) {
        return (T) new RegressionPredictorImpl(
                new RegressionBlueprintFacade(
                        BluePrintFacade.readFromFileSystem(pathToConfigFile, false)
                )
        );
    } else {
        // Any type that is neither GENERIC nor REGRESSION, in a blueprint that is not time-series,
        // falls through to classification.
        return (T) new ClassificationPredictorImpl(
                new ClassificationBlueprintFacade(
                        BluePrintFacade.readFromFileSystem(pathToConfigFile, false)
                )
        );
    }
}
}
