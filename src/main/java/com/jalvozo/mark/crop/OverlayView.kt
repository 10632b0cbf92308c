/*
 * A uCrop overlay that always runs in freestyle crop mode and rebuilds its crop bounds whenever
 * its layout changes. Styled attributes are read in the constructor but applied only when
 * processStyledAttributes is called, after which they are recycled. The listener setter adapts
 * this package's one-method interface to uCrop's, forwarding only crop-rectangle updates.
 */
package com.jalvozo.mark.crop

import android.content.Context
import android.content.res.TypedArray
import android.graphics.RectF
import android.util.AttributeSet
import com.luck.picture.lib.R
import com.yalantis.ucrop.callback.OverlayViewChangeListener as UCropOverlayViewChangeListener
import com.yalantis.ucrop.view.OverlayView as UCropOverlayView

class OverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    UCropOverlayView(context, attrs, defStyleAttr) {

    private var styledAttributes: TypedArray? = context.obtainStyledAttributes(attrs, R.styleable.ucrop_UCropView)

    init {
        freestyleCropMode = FREESTYLE_CROP_MODE_ENABLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only a real size or position change calls the base class's setupCropBounds, so the crop
        // rectangle is rebuilt for the new bounds.
        if (changed) setupCropBounds()
    }

    fun processStyledAttributes() {
        // A second call finds null and returns, so the array is applied and recycled at most once.
        val attributes = styledAttributes ?: return
        processStyledAttributes(attributes)
        attributes.recycle()
        styledAttributes = null
    }

    fun setOverlayViewChangeListener(listener: OverlayViewChangeListener) {
        super.setOverlayViewChangeListener(object : UCropOverlayViewChangeListener {
            override fun onCropRectUpdated(cropRect: RectF) = listener.onCropRectUpdated(cropRect)

            // Translation events are dropped.
            override fun postTranslate(deltaX: Float, deltaY: Float) {}
        })
    }
}
