/*
 * Stand-in for the scanner screen com.zxing.activity.CaptureActivity of the old zxing Android
 * library copy, which is not served by Maven Central. Replaces that Activity for the screens that
 * start it for a result. The camera is a device, so here a run hands in the scanned text with
 * deliverScanResult, which ends the screen with RESULT_OK and the text under EXTRA_RESULT.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Scanner screen started with startActivityForResult; Back ends it with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

    /**
     * Key of the scanned text in the result Intent.
     */
    public static final String EXTRA_RESULT = "result";

    /**
     * Ends the screen as if the camera had read the given text.
     */
    public void deliverScanResult(String text) {
        Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, text);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
