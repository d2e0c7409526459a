/*
 * Holds the app's custom Android permission names as string constants, grouped in a nested
 * permission class so callers refer to them as Manifest.permission plus the constant name. Each
 * value is a fixed string prefixed with this package name.
 */
package com.cyvonor.supplier.activity;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "com.cyvonor.supplier.activity.push.permission.MESSAGE";
        public static final java.lang.String MIPUSH_RECEIVE = "com.cyvonor.supplier.activity.permission.MIPUSH_RECEIVE" ;
        public static final java.lang.String C2D_MESSAGE = "com.cyvonor.supplier.activity.permission.C2D_MESSAGE" ;
        public static final java.lang.String PROCESS_PUSH_MSG = "com.cyvonor.supplier.activity.permission.PROCESS_PUSH_MSG" ;
        public static final java.lang.String SENDMAIL = "com.cyvonor.supplier.activity.permission.SENDMAIL" ;
    }
}
