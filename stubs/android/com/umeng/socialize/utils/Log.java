// Stand-in for the Umeng social share SDK (not served by any registry): its log helper,
// forwarding to android.util.Log.
package com.umeng.socialize.utils;

public class Log {

    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
