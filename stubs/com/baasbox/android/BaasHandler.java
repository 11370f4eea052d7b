/*
 * Stand-in for the BaasBox SDK's BaasHandler: called on the main thread with the result of an asynchronous call.
 */
package com.baasbox.android;

public interface BaasHandler<T> {
    void handle(BaasResult<T> result);
}
