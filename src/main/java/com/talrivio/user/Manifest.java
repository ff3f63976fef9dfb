package com.talrivio.user;

/** Explicitly declare all permissions required by push manifest to prevent abuse
* by other apps.
*/
public final class Manifest {
/**
 * Holds the push service permission name as a constant for code that refers to it.
 */
public final static class permission {
    /** Required to access the app's PushService. */
    public static final String user = "getui.permission.GetuiService.com.talrivio.user";
}
}
