// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (not served here): makes a
// task that has already failed; its listeners are called later on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forException(final Exception exception) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public TResult getResult() {
                // Throws IllegalStateException here; a real failed task throws
                // RuntimeExecutionException.
                throw new IllegalStateException(exception);
            }

            @Override
            public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
                final Task<TResult> task = this;
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(task));
                return this;
            }
        };
    }
}
