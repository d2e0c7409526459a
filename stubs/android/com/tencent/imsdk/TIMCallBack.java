// Stand-in for the Tencent IM SDK (not served by any registry): the callback of an IM call that
// returns no value.
package com.tencent.imsdk;

public interface TIMCallBack {
    /** The call failed: code and desc say why. */
    void onError(int code, String desc);

    /** The call succeeded. */
    void onSuccess();
}
