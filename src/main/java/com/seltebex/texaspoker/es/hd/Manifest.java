/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant string.
 */
package com.seltebex.texaspoker.es.hd;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.seltebex.texaspoker.es.hd.permission.C2D_MESSAGE";
    }
}
