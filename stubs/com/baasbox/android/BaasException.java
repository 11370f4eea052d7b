/*
 * Stand-in for the BaasBox SDK's BaasException: why a call failed (BaasResult.error()). The app branches on its text,
 * e.g. "unauthorized" for a failed login.
 */
package com.baasbox.android;

public class BaasException extends Exception {
    public BaasException(String message) {
        super(message);
    }
}
