// Stand-in for ByteRTC's Flutter plugin helper, holding the engine (runs and tests set it by reflection).
package com.ss.bytertc.engine.flutter;

import com.ss.bytertc.engine.RTCEngine;

public final class ByteRTCHelper {
    private static RTCEngine engineInstance;
}
