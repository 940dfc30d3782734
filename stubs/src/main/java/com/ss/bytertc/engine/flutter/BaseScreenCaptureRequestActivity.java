// Stand-in for ByteRTC's screen-capture consent activity (the SDK is not served).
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
