package com.google.android.play.core.tasks;

/**
 * Stand-in for the Play Core interface OnCompleteListener: told a {@link Task} once it is
 * complete.
 */
public interface OnCompleteListener<ResultT> {

    void onComplete(Task<ResultT> task);
}
