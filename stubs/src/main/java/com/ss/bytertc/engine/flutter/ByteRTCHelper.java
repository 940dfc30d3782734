// Stand-in for ByteRTC's Flutter plugin helper: the RTC plugin keeps the engine Dart created here (runs and
// tests set it by reflection).
package com.ss.bytertc.engine.flutter;

import com.ss.bytertc.engine.RTCEngine;

public final class ByteRTCHelper {
    private static RTCEngine engineInstance;
}
