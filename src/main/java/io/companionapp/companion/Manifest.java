/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package io.companionapp.companion;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "io.companionapp.companion.permission.C2D_MESSAGE";
    }
}
