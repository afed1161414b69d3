package com.dorralin.mlops.common.api;

import com.dorralin.mlops.common.exceptions.DRApiException;
import com.dorralin.mlops.common.exceptions.DRCommonException;

/**
 * Actuals (ground truth for earlier predictions). This library does not report actuals, so no
 * instance is ever valid.
 */
public class MLOpsActualsData {
  public void validate() throws DRCommonException {
    // Throws for every instance, so validating any actuals fails here.
    throw new DRApiException("Reporting actuals is not supported by this library");
  }
}
