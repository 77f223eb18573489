package com.nordanix.gtspotifyplugin;

/** Automatically generated. Do not modify. **/
public final class Manifest  {

    /**
     * Lets code refer to the permission by a constant instead of repeating the string.
     */
    public static final class permission {
        /**
         * Allows an application to receive push notifications from
         * cloud-to-device messaging (C2DM) servers.
         */
        public static final String C2D_MESSAGE = "com.nordanix.fun.permission.C2D_MESSAGE";
    }
}
