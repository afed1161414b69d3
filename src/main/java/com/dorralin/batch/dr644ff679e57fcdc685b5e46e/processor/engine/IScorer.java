/*
 * Contract for turning one request Message into one result Message.
 */
package com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine;

import com.dorralin.batch.dr644ff679e57fcdc685b5e46e.processor.engine.interfaces.Message;

interface IScorer {
    Message process(Message message);
}
