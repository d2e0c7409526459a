// Stand-in for the Xiaomi MiPush SDK (not served by any registry): push is not part of this
// build, so no push notification is ever posted and there is nothing to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    private MiPushClient() {
    }

    /** Clears the notifications posted by MiPush: none exist in this build. */
    public static void clearNotification(Context context) {
    }
}
