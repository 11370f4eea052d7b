/*
 * Stand-in for the BaasBox SDK's Grant: the right given by grantAllSync.
 */
package com.baasbox.android;

public enum Grant {
    ALL
}
