// Stand-in for the Tencent IM SDK (not served by any registry): a device's push token for
// offline messages, with the business id it was issued under.
package com.tencent.imsdk;

public class TIMOfflinePushToken {
    private final long bussid;
    private final String token;

    public TIMOfflinePushToken(long bussid, String token) {
        this.bussid = bussid;
        this.token = token;
    }
}
