// Stand-in for ByteRTC's Flutter screen-capture request activity (VolcEngineRTC is not served): it asks the
// user's consent to capture the screen; the subclass says how the capture notification looks.
package com.ss.bytertc.engine.flutter;

import android.app.Activity;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

public abstract class BaseScreenCaptureRequestActivity extends Activity {
    public abstract String getContextText();

    public abstract int getLargeIcon();

    public abstract int getSmallIcon();

    public abstract Class getLaunchActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        startActivityForResult(manager.createScreenCaptureIntent(), 1);
    }
}
