// Stand-in for the UnionPay payment SDK (not served by any registry): utils.f, of which the app
// uses only b, the "no text" test that com.unionpay.mobile.android.data.a makes before it
// compares a colour name.
package com.unionpay.mobile.android.utils;

public final class f {
    private f() {
    }

    /** True when s is null or empty. */
    public static boolean b(String s) {
        return s == null || s.length() == 0;
    }
}
