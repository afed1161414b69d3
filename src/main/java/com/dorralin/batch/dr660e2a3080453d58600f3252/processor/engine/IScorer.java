/*
 * Contract for turning a request Message into a result Message.
 */
package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine;

import com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces.Message;

interface IScorer {
    Message process(Message requestMessage);
}
