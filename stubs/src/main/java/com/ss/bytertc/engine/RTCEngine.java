// Stand-in for ByteRTC's RTCEngine (a renderer and device, not rebuilt).
package com.ss.bytertc.engine;

import android.content.Intent;

import com.ss.bytertc.engine.data.ScreenMediaType;

public class RTCEngine {
    // 0 when capture starts; negative without a consent intent.
    public int startScreenCapture(ScreenMediaType type, Intent consent) {
        return consent != null ? 0 : -1;
    }
}
