// Stand-in for the QR-code scanner library (not served by any registry): ScannerActivity. There
// is no camera scanning in this build, so it closes at once without a result (RESULT_CANCELED).
package com.example.qrcode;

import android.app.Activity;
import android.os.Bundle;

public class ScannerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
