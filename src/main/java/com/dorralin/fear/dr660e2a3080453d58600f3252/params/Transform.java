package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

/**
 * One processed column of the pipeline: the task that computes it and the columns it reads.
 */
public class Transform {

    /**
     * The single task that produces this column from the parent columns.
     */
    Task task;

    String[] parents;

    public Task getTask() {
        return task;
    }

    public String[] getParents() {
        return parents;
    }
}
