// Stand-in for the Tencent MID/MTA SDK (not served by any registry): the string helper of
// com.tencent.mid.util.Util that this app uses.
package com.tencent.mid.util;

public class Util {

    private Util() {
    }

    /** True when the string is null, empty or only whitespace. */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
}
