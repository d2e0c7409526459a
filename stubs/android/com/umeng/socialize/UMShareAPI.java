// Stand-in for the Umeng social share SDK (not served by any registry): sharing through Umeng is
// not part of this build, so there is never a pending share result to handle.
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {
    private static UMShareAPI instance;

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** Hands an activity result to the share platforms; none is started in this build. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
