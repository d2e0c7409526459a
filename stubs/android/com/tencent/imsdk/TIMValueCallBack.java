// Stand-in for the Tencent IM SDK (not served by any registry): the callback of an IM call that
// returns a value.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
    /** The call failed: code and desc say why. */
    void onError(int code, String desc);

    /** The call succeeded with the given result. */
    void onSuccess(T data);
}
