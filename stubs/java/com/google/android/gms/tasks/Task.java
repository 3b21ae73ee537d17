// A plain stand-in for Google Play services' Task (com.google.android.gms.tasks), written from the app's calls:
// an already finished task holding either a result or an exception. Listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** A finished task: successful with result when exception is null, otherwise failed. */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Throws the failure, which here is always of the type the app asks for. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        // A failure of another type throws ClassCastException here, where Play services wraps it
        // in RuntimeExecutionException.
        if (exception != null) throw exceptionType.cast(exception);
        return result;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
