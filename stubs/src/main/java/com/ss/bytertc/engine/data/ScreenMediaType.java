// Stand-in for ByteRTC's ScreenMediaType: what a screen capture sends.
package com.ss.bytertc.engine.data;

public enum ScreenMediaType {
    SCREEN_MEDIA_TYPE_VIDEO_ONLY
}
