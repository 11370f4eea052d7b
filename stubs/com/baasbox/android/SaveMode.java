/*
 * Stand-in for the BaasBox SDK's SaveMode. The stand-in keeps no versions, so every save overwrites.
 */
package com.baasbox.android;

public enum SaveMode {
    IGNORE_VERSION
}
