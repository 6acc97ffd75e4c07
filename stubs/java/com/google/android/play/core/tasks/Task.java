package com.google.android.play.core.tasks;

/**
 * Stand-in for the Play Core class Task: the outcome of an asynchronous Play Core call.
 */
public abstract class Task<ResultT> {

    public abstract boolean isSuccessful();

    /**
     * Throws when the task did not succeed.
     */
    public abstract ResultT getResult();

    /**
     * The listener is told through the main looper once the task is complete.
     */
    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);
}
