package com.dorralin.common.dr660e2a3080453d58600f3252;

import java.io.DataInputStream;
import java.io.InvalidClassException;
import java.io.Serializable;

/**
 * Base class for tasks that read their parameters from a stream.
 */
public abstract class AbstractDRTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Static flag, so switching to test mode affects every task in the JVM.
     */
    private static boolean isTest = false;

    protected AbstractDRTask() {
    }

    /**
     * Reads the task parameters from the stream.
     *
     * @param dis the input stream with the serialized parameters
     * @throws Exception if the parameters cannot be read properly
     */
    public abstract void readParameters(DRDataInputStream dis) throws Exception;

    /**
     * Turns on test mode, which skips the version check for all tasks.
     */
    public static void isTest() {
        AbstractDRTask.isTest = true;
    }

    public static void isNotTest() {
        AbstractDRTask.isTest = false;
    }

    protected void validatedSerialVersionUID(final long expectedSerialVersionUID, final DataInputStream dis) throws Exception {
        validatedSerialVersionUID(expectedSerialVersionUID, dis.readLong());
    }

    /**
     * Consumes the version long without checking it, keeping the stream position aligned.
     */
    protected void mockValidatedSerialVersionUID(long expectedSerialVersionUID, DataInputStream dis) throws Exception {
        dis.readLong();
    }

    protected void validatedSerialVersionUID(final long expectedSerialVersionUID, final long actualSerialVersionUID) throws InvalidClassException {
        if (isTest) {
            // version check is skipped in test mode
            return;
        }

        // A mismatch means the stream was written for a different parameter layout, so reading
        // stops here.
        if (expectedSerialVersionUID != actualSerialVersionUID) {
            throw new InvalidClassException(getClass().getName(),
                    "The serialized parameters (" + actualSerialVersionUID + ") "
                    + "and the class implementation (" + expectedSerialVersionUID + ") "
                    + "does not match!");
        }
    }
}
