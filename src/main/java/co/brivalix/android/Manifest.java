/*
 * Holds one string constant that names the C2D_MESSAGE permission.
 */
package co.brivalix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.nordanix.fun.permission.C2D_MESSAGE";
    }
}
