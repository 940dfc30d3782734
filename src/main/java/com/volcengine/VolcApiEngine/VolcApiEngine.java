/*
 * Declares only the callback that delivers an API call's Spec.Return.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.runtime.Spec;

public final class VolcApiEngine {

    public interface CallApiCallback {
        void onReturn(Spec.Return ret);
    }
}
