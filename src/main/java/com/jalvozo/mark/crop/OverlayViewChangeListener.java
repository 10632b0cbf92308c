/*
 * Receives the current crop rectangle each time OverlayView reports an update.
 */
package com.jalvozo.mark.crop;

import android.graphics.RectF;

public interface OverlayViewChangeListener {
    void onCropRectUpdated(RectF cropRect);
}
