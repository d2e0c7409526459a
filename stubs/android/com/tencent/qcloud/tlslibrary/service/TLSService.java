// Stand-in for the Tencent TLS login library (not served by any registry). The real service
// answers needLogin from the tickets a TLS login stored on the device; this app never logs in
// through TLS (its user sig comes from its own server), so no ticket exists here and every
// identifier needs a login.
package com.tencent.qcloud.tlslibrary.service;

public class TLSService {
    private static TLSService instance;

    private TLSService() {
    }

    public static synchronized TLSService getInstance() {
        if (instance == null) {
            instance = new TLSService();
        }
        return instance;
    }

    /** True when there is no valid TLS ticket for the identifier: always, in this build. */
    public boolean needLogin(String identifier) {
        return true;
    }
}
