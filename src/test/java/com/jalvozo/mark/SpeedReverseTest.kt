/*
 * Robolectric tests of the speed and reverse screens on videos made with ffmpeg. The speed test
 * drags the seek bar's thumb with touch events. It then checks that the first press only goes to
 * the reward ad and that the second writes a video half as long. The reverse test compares
 * grayscale frames: the output's first frame must match the input's last frame and differ from its
 * first.
 */
package com.jalvozo.mark

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeedReverseTest {

    private fun seconds(path: String) = probe(path, "stream=duration").toDouble()

    private fun gray(path: String, vararg opts: String): ByteArray {
        // Every call reuses one fixed file, which ffmpeg's -y overwrites.
        val raw = File("target/media/f.gray").absoluteFile
        ffmpeg("-i", path, *opts, "-f", "rawvideo", "-pix_fmt", "gray", raw.path)
        return raw.readBytes()
    }

    /**
     * Mean absolute difference per byte over a's length; b must be at least as long.
     */
    private fun diff(a: ByteArray, b: ByteArray) = a.indices.sumOf { Math.abs(a[it] - b[it]) } / a.size.toDouble()

    /** Thumb dragged to the right end: x2.0; the first press is the ad's only, the second halves the length. */
    @Test
    fun speedPastAdGate() {
        val input = makeVideo("speed", 4)
        val act = openFromHome<SpeedVideoActivity>(R.id.video_speed, input, 4000)
        ShadowLooper.idleMainLooper()
        val seek = act.findViewById<View>(R.id.seek_bar) as android.view.ViewGroup
        val thumb = seek.getChildAt(0)
        val x = thumb.left + thumb.width / 2f
        val y = thumb.top + thumb.height / 2f
        // Action codes 0, 2 and 1 are DOWN, MOVE and UP: press at the thumb's centre, move 20 px,
        // move to the bar's right end, and release there.
        for ((a, to) in listOf(0 to x, 2 to x + 20, 2 to seek.width + 0f, 1 to seek.width + 0f))
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, to, y, 0))
        assertEquals("x2.0", act.findViewById<TextView>(R.id.peed_info).text.toString())

        val press = ArrayList<View>().also { act.window.decorView.findViewsWithText(it, "变速", 1) }.last()
        val out = File("sdcard/aveditor")
        // A missing folder lists null, which counts as 0 files.
        val before = out.list()?.size ?: 0
        press.performClick()
        // Two seconds of looper time and about one of real time give any background work the
        // chance to post back.
        repeat(10) { shadowOf(act.mainLooper).idleFor(Duration.ofMillis(200)); Thread.sleep(100) }
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(act).nextStartedActivity)
        // No output file may appear after the first press.
        assertEquals(before, out.list()?.size ?: 0)
        press.performClick()
        val result = awaitResult(act)
        assertEquals(VideoPlayActivity::class.java.name, result.component!!.className)
        assertEquals(seconds(input.path) / 2, seconds(result.getStringExtra("videoPath")!!), 0.15)
    }

    /** Same length, and the output's first frame is the input's last. */
    @Test
    fun reverse() {
        val input = makeVideo("reverse", 4)
        val act = openFromHome<ReverseVideoActivity>(R.id.iv_reverse, input, 4000)
        ShadowLooper.idleMainLooper()
        pressPastAd { act.findViewById<View>(R.id.btn_reverse).performClick() }
        val path = awaitResult(act).getStringExtra("videoPath")!!
        assertEquals(seconds(input.path), seconds(path), 0.15)
        // Every input frame, back to back; the last frame is the final first.size bytes.
        val all = gray(input.path)
        val first = gray(path, "-frames:v", "1")
        assertTrue(diff(first, all.copyOfRange(all.size - first.size, all.size)) < 3)
        // testsrc changes over time, so the output's first frame must also clearly differ from the
        // input's first frame.
        assertTrue(diff(first, all.copyOfRange(0, first.size)) > 10)
    }
}
