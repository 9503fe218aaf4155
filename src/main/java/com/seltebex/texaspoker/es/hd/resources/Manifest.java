/*
 * Holds the app's custom permission name as a string constant.
 */
package com.seltebex.texaspoker.es.hd.resources;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.seltebex.texaspoker.es.hd.permission.C2D_MESSAGE";
    }
}
