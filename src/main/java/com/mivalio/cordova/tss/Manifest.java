/*
 * Holds this app's own C2D message permission name as a constant.
 */
package com.mivalio.cordova.tss;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.mivalio.cordova.tss.permission.C2D_MESSAGE";
    }
}
