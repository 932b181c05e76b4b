/*
 * Offers one static helper that sets a layout-params object's preferredDisplayModeId to the given
 * mode id.
 */
package com.js.jscom.utils;

import android.view.WindowManager;

public final /* synthetic */ class HighRefreshRateManager$$ExternalSyntheticApiModelOutline4 {
    public static /* bridge */ /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int modeId) {
        layoutParams.preferredDisplayModeId = modeId;
    }
}
