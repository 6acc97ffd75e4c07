package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for the Play Core class ReviewManagerFactory: the manager it makes completes every
 * review request unsuccessfully (there is no Play Store here), so no review flow is launched. A
 * launch that is asked for anyway completes at once, showing nothing.
 */
public class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return new CompletedTask<>(false, null);
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                return new CompletedTask<>(true, null);
            }
        };
    }

    /**
     * A task that is already complete, successfully or not.
     */
    private static class CompletedTask<ResultT> extends Task<ResultT> {
        private final boolean successful;
        private final ResultT result;

        CompletedTask(boolean successful, ResultT result) {
            this.successful = successful;
            this.result = result;
        }

        @Override
        public boolean isSuccessful() {
            return successful;
        }

        @Override
        public ResultT getResult() {
            if (!successful) {
                throw new IllegalStateException("The task did not succeed");
            }
            return result;
        }

        @Override
        public Task<ResultT> addOnCompleteListener(final OnCompleteListener<ResultT> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
