package com.dorralin.batch.dr660e2a3080453d58600f3252.processor.engine.interfaces;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Batch processing single chunk information.
 */
public class Message implements Comparable<Message>{
    private final int chunkIndex;
    private final long rowIndex;
    private final boolean isLast;
    private final List<String> errorMessages;
    private final ArrayList<LinkedHashMap<String, ?>> input;
    private final ArrayList<LinkedHashMap<String, ?>> output;
    private final Duration duration;

   /**
    * Constructor to create {@link Message} object.
    *
    * @param input       The input.
    * @param output      The output.
    * @param chunkIndex  Index of chunk of csv file data.
    * @param rowIndex    Index of the row the chunk begins with.
    * @param isLast      Is the chunk the last one or not.
    */
    public Message(ArrayList<LinkedHashMap<String, ?>> input,
                   ArrayList<LinkedHashMap<String, ?>> output,
                   int chunkIndex, long rowIndex, boolean isLast) {
        this(input, output, chunkIndex, rowIndex, isLast, null, null);
    }
   /**
    * Constructor to create {@link Message} object.
    *
    * @param input       The input.
    * @param output      The output.
    * @param chunkIndex  Index of chunk of csv file data.
    * @param rowIndex    Index of the row the chunk begins with.
    * @param isLast      Is the chunk the last one or not.
    * @param errorMessages  The error messages.
    * @param duration       The duration.
    */
    public Message(ArrayList<LinkedHashMap<String, ?>> input,
                   ArrayList<LinkedHashMap<String, ?>> output,
                   int chunkIndex, long rowIndex, boolean isLast,
                   List<String> errorMessages,
                   Duration duration) {

        // Null input, output and error lists become empty lists so callers and toString never see
        // null; duration may stay null.
        this.input = input == null ? new ArrayList<>() : input;
        this.output = output == null ? new ArrayList<>() : output;
        this.chunkIndex = chunkIndex;
        this.rowIndex = rowIndex;
        this.isLast = isLast;
        this.errorMessages = errorMessages == null ? new ArrayList<>() : errorMessages;
        this.duration = duration;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public long getRowIndex() {
        return rowIndex;
    }

    public boolean isLast() {
        return isLast;
    }

    public ArrayList<LinkedHashMap<String, ?>> getInput() {
        return input;
    }

    public ArrayList<LinkedHashMap<String, ?>> getOutput() {
        return output;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public Duration getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "{Chunk index=[" + chunkIndex
               + "],is last=[" + isLast
               + "],input=[" + input.size()
               + "],output=[" + output.size()
               + "],errors, count=[" + errorMessages.size()
               + "],duration=[" + duration
               + "]}";
    }

    @Override
    public int compareTo(Message o) {
        return Integer.compare(this.chunkIndex, o.getChunkIndex());
    }
}
