/*
 * Holds permission names as string constants in a nested permission class, each made of the app
 * package, ".permission." and a name, so code can refer to them by constant instead of by literal.
 */
package com.valnetra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valnetra.permission.C2D_MESSAGE";
        public static final String READ_EXTERNAL_STORAGE = "com.valnetra.permission.READ_EXTERNAL_STORAGE";
        public static final String READ_INTERNAL_STORAGE = "com.valnetra.permission.READ_INTERNAL_STORAGE";
        public static final String READ_PHONE_STATE = "com.valnetra.permission.READ_PHONE_STATE";
        public static final String WRITE_EXTERNAL_STORAGE = "com.valnetra.permission.WRITE_EXTERNAL_STORAGE";
        public static final String WRITE_INTERNAL_STORAGE = "com.valnetra.permission.WRITE_INTERNAL_STORAGE";
    }
}
