/*
 * Holds the permission name string as a constant for other code to use.
 */
package com.nordanix.plugins.asocial.basegameutils;

/** Wrapper class for AndroidManifest.xml properties.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nordanix.fun.permission.C2D_MESSAGE";
        
    }

}
