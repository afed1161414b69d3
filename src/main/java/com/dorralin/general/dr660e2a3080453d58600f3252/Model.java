/*
 * Declares a serializable contract that scores input into output and exposes its blueprint facade.
 */
package com.dorralin.general.dr660e2a3080453d58600f3252;

import java.io.Serializable;

public interface Model<InputT, OutputT> extends Serializable {

  OutputT score(InputT data);

  BluePrintFacade<InputT, OutputT> getBluePrintFacade();
}
