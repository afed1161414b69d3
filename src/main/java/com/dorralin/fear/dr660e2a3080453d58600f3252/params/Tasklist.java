package com.dorralin.fear.dr660e2a3080453d58600f3252.params;

/**
 * A task plan of the pipeline: tasks that run once all their parent columns exist.
 */
public class Tasklist {

    /**
     * These columns are shared by every task in the list, and none of the tasks runs until all of
     * them exist.
     */
    String[] parents;

    Task[] tasklist;

    public String[] getParents() {
        return parents;
    }

    public Task[] getTasklist() {
        return tasklist;
    }
}
