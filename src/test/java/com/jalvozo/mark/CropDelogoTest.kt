/*
 * Robolectric tests, with native graphics, of cropping and logo removal on media made with ffmpeg.
 * The tests open their screen through the home gallery, reshape the OverlayView frame with
 * dispatched touch drags, press the action button past the reward ad and wait for the next
 * activity. Crop output is checked for size with ffprobe. Delogo output is checked by decoding
 * first frames to raw RGB and comparing mean differences inside and outside the frame.
 * refusedFrame instead checks that ffmpeg's refusal reaches a toast and nothing opens.
 */
package com.jalvozo.mark

import android.app.Activity
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import com.jalvozo.mark.crop.OverlayView
import com.jalvozo.mark.main.PictureResultActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropDelogoTest {

    /** Crop: 4:3 sets the frame's ratio; the user drags two corners; the output has the frame's size. */
    @Test
    fun crop() {
        val screen = openFromHome<CropActivity>(R.id.iv_crop, makeVideo("crop"), 5000)
        val over = overlay(screen)
        screen.findViewById<View>(R.id.rate_4_3).performClick()
        // The 4:3 button fixes the frame's ratio before any drag.
        assertEquals(4 / 3f, over.cropViewRect.width() / over.cropViewRect.height(), 0.01f)
        val r = RectF(over.cropViewRect)
        // The top-left corner moves 30 right and 20 down, then the bottom-right corner moves 60
        // left and 30 up; the frame must follow exactly.
        drag(over, r.left, r.top, 30f, 20f)
        drag(over, r.right, r.bottom, -60f, -30f)
        val frame = RectF(r.left + 30, r.top + 20, r.right - 60, r.bottom - 30)
        assertEquals(frame, over.cropViewRect)
        press(screen, "裁切")
        val next = awaitResult(screen)
        assertEquals(VideoPlayActivity::class.java.name, next.component!!.className)
        // View-to-media scale: the source is 240 high and spans crop_container's height. The
        // expected sides are rounded to even numbers: with f·s = 151, 151 / 2 = 75.5 rounds to 76,
        // giving 152.
        val s = 240f / screen.findViewById<View>(R.id.crop_container).height
        val even = { f: Float -> (f * s / 2).roundToInt() * 2 }
        // ffprobe prints width and height on separate lines, hence the newline.
        assertEquals("${even(frame.width())}\n${even(frame.height())}",
            probe(next.getStringExtra("videoPath")!!, "stream=width,height"))
    }

    /** Delogo on a video: a frame away from the edges is blurred out, the rest kept. */
    @Test
    fun delogoVideo() {
        val video = makeVideo("logo")
        val screen = openFromHome<DelogoActivity>(R.id.iv_delogo, video, 5000)
        val box = shrink(screen)
        press(screen, "去除水印")
        val next = awaitResult(screen)
        assertEquals(VideoPlayActivity::class.java.name, next.component!!.className)
        assertChanged(video.path, next.getStringExtra("videoPath")!!, box)
    }

    /** Delogo on a picture: the result screen shows the written picture, changed inside the frame. */
    @Test
    fun delogoPicture() {
        val picture = makePicture("logo")
        val screen = openFromHome<DelogoImageActivity>(R.id.iv_delogo_image, picture)
        val box = shrink(screen)
        press(screen, "去除水印")
        val next = awaitResult(screen)
        assertEquals(PictureResultActivity::class.java.name, next.component!!.className)
        val out = next.getStringExtra("data:image_path")!!
        // The picture must be written to the camera folder with an editor_ prefix and a .jpg
        // ending; the path serves as the failure message.
        assertTrue(out, out.startsWith("sdcard/DCIM/Camera/editor_") && out.endsWith(".jpg"))
        assertChanged(picture.path, out, box)
    }

    /** The default frame touches the edge: ffmpeg refuses, its message is shown and nothing opens. */
    @Test
    fun refusedFrame() {
        val screen = openFromHome<DelogoActivity>(R.id.iv_delogo, makeVideo("edge"), 5000)
        overlay(screen)
        Thread.sleep(1500) // ToastUtils.s drops a toast within 1.5 s (wall clock) of the last one
        val shown = ShadowToast.shownToastCount()
        press(screen, "去除水印")
        // The refusal comes back from ffmpeg's thread, so the looper runs until a new toast has
        // been shown.
        waitFor { ShadowToast.shownToastCount() > shown }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Logo area is outside of the frame"))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    private fun overlay(a: Activity): OverlayView {
        // Idling first lets layout give the overlay its frame.
        ShadowLooper.idleMainLooper()
        return a.findViewById(R.id.over_view)
    }

    /** Drags the frame's corners 20 px inwards; returns the frame in media pixels (240 high). */
    private fun shrink(a: Activity): RectF {
        val over = overlay(a)
        val r = RectF(over.cropViewRect)
        drag(over, r.left, r.top, 20f, 20f)
        drag(over, r.right, r.bottom, -20f, -20f)
        // Mirrors the two 20 px drags, so the overlay's frame must match exactly.
        r.inset(20f, 20f)
        assertEquals(r, over.cropViewRect)
        val s = 240f / a.findViewById<View>(R.id.crop_container).height
        // Scales view pixels to the 240-high media, taking the container's height as the media's
        // height.
        return RectF(r.left * s, r.top * s, r.right * s, r.bottom * s)
    }

    private fun drag(v: View, x: Float, y: Float, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // Each drag is DOWN at the start point, MOVE halfway, MOVE at the end and UP there, all
        // stamped with the same time t.
        for ((action, k) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to .5f,
                MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + dx * k, y + dy * k, 0))
    }

    private fun press(a: Activity, text: String) = pressPastAd {
        val found = ArrayList<View>()
        a.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // The text can match views other than the button; only the first Button is clicked, and
        // pressPastAd clicks it twice.
        found.first { it is Button }.performClick()
    }

    /** Compares the first frames (320x240): changed inside [box], kept 6 px outside it. */
    private fun assertChanged(before: String, after: String, box: RectF) {
        val a = rgb(before)
        val b = rgb(after)
        fun mean(take: (Int, Int) -> Boolean): Double {
            var sum = 0L
            var n = 0
            // Index i walks rgb24 bytes, 3 per pixel and 960 per 320-wide row, so i = 965 is pixel
            // x 1, y 1. Both frames must therefore be 320x240.
            for (i in a.indices) if (take(i / 3 % 320, i / 960)) { sum += abs(a[i] - b[i]); n++ }
            // If no pixel is taken, n is 0 and the mean is NaN, which fails both comparisons
            // below.
            return sum.toDouble() / n
        }
        // The inner box stays 4 px inside the frame's edge and the outer box 6 px outside it, so
        // the blur's border zone is left out of both means.
        val inner = RectF(box).apply { inset(4f, 4f) }
        val outer = RectF(box).apply { inset(-6f, -6f) }
        val inside = mean { x, y -> inner.contains(x.toFloat(), y.toFloat()) }
        val outside = mean { x, y -> !outer.contains(x.toFloat(), y.toFloat()) }
        println("delogo diff inside $inside outside $outside")
        assertTrue("inside $inside outside $outside", inside > 20 && outside < 4)
    }

    private fun rgb(path: String): IntArray {
        // Decodes only the first video frame to raw rgb24 bytes on stdout; each byte is then
        // masked to the range 0 to 255.
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-i", File(path).absolutePath, "-frames:v", "1",
            "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start()
        return p.inputStream.readBytes().map { it.toInt() and 255 }.toIntArray()
    }
}
