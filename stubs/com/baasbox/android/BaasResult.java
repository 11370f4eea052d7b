/*
 * Stand-in for the BaasBox SDK's BaasResult: the value of a call, or the error that failed it.
 */
package com.baasbox.android;

import android.os.Handler;
import android.os.Looper;

public class BaasResult<T> {
    private final T value;
    private final BaasException error;

    private BaasResult(T value, BaasException error) {
        this.value = value;
        this.error = error;
    }

    static <T> BaasResult<T> success(T value) {
        return new BaasResult<>(value, null);
    }

    static <T> BaasResult<T> failure(String message) {
        return new BaasResult<>(null, new BaasException(message));
    }

    /** Hands result to handler on the main thread (the app's handlers touch views). */
    static <T> void deliver(final BaasHandler<T> handler, final BaasResult<T> result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.handle(result);
            }
        });
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** Nothing in the stand-in cancels a request. */
    public boolean isCanceled() {
        return false;
    }

    public T value() {
        return value;
    }

    public BaasException error() {
        return error;
    }
}
