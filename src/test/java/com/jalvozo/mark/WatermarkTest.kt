/*
 * Robolectric tests, with native graphics, of adding marks to a video and to a picture. A text
 * bubble is added to mark_container, tapped to open its dialog and given a word. addMark is then
 * called past the reward ad, and the output is decoded and compared pixel by pixel with the input.
 * Private StickerView fields are read by reflection to delete a bubble and to check the size of a
 * cropped picture mark.
 */
package com.jalvozo.mark

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import com.jalvozo.mark.sticker.BubbleTextView
import com.jalvozo.mark.sticker.StickerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatermarkTest {

    /**
     * Dispatches each action at the same point, each stamped with the current uptime as both down
     * and event time.
     */
    private fun touch(v: View, x: Float, y: Float, vararg actions: Int) = actions.forEach {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, it, x, y, 0))
    }

    /** Adds a text bubble (centred in mark_container), taps it and types [word] in its dialog. */
    private fun addText(a: Activity, word: String, before: () -> Unit = {}): BubbleTextView {
        // The idles let the screen and then the bubble lay out; before runs once the bubble
        // exists, which is where pictureMark picks its colour.
        ShadowLooper.idleMainLooper()
        a.findViewById<View>(R.id.item_add_font).performClick()
        ShadowLooper.idleMainLooper()
        before()
        val b = a.findViewById<FrameLayout>(R.id.mark_container).getChildAt(0) as BubbleTextView
        // A tap in the middle of the bubble opens its text dialog.
        touch(b, b.width / 2f, b.height / 2f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(android.R.id.edit).setText(word)
        // button1 is the dialog's positive button.
        d.findViewById<View>(android.R.id.button1).performClick()
        return b
    }

    /**
     * Grabs the frame at 1 s as raw rgb24 bytes, 320x240 for this video.
     */
    private fun frame(path: String): ByteArray = ProcessBuilder("ffmpeg", "-v", "error", "-ss", "1", "-i", path,
        "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start().inputStream.readBytes()

    @Test
    fun videoMark() {
        val input = makeVideo("mark", 4)
        val a = openFromHome<AddMarkActivity>(R.id.item1, input, 4000)
        val b = addText(a, "MARK")
        pressPastAd { a.addMark(b) }
        val out = File(awaitResult(a).getStringExtra("videoPath")!!).absoluteFile
        // The output goes to sdcard/aveditor and keeps the input's size and its 4 s length, within
        // 0.3 s.
        assertEquals(File("sdcard/aveditor").absoluteFile, out.parentFile)
        assertEquals("320\n240", probe(out.path, "stream=width,height"))
        assertEquals(4.0, probe(out.path, "format=duration").toDouble(), 0.3)
        val (i, o) = frame(input.path) to frame(out.path)
        // Scale from bubble view pixels to frame pixels, treating the bubble's width as the
        // frame's 320 px.
        val s = 320f / b.width
        var changed = 0
        // Counts pixels in a box of 80 by 30 view px around the bubble's centre where any channel
        // differs by more than 60; more than 100 must.
        for (y in ((b.height / 2 - 15) * s).toInt()..((b.height / 2 + 15) * s).toInt())
            for (x in ((b.width / 2 - 40) * s).toInt()..((b.width / 2 + 40) * s).toInt())
                if ((0..2).any { abs(i[(y * 320 + x) * 3 + it] - o[(y * 320 + x) * 3 + it]) > 60 }) changed++
        assertTrue("changed $changed", changed > 100)
        // deleting: a press puts the bubble in edit, a tap on its delete corner removes it
        val box = StickerView::class.java.getDeclaredField("box").apply { isAccessible = true }.get(b) as RectF
        // A press alone puts the bubble in edit mode; the next tap, at the box's top-left, then
        // lands on its delete corner.
        touch(b, box.centerX(), box.centerY(), MotionEvent.ACTION_DOWN)
        touch(b, box.left, box.top, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        assertEquals(0, a.findViewById<FrameLayout>(R.id.mark_container).childCount)
    }

    @Test
    fun pictureMark() {
        val input = makePicture("mark", "640x480")
        val a = openFromHome<ImageAddMarkActivity>(R.id.item2, input)
        // color3 is picked before the tap, and the text must come out red.
        addText(a, "MARK") { a.findViewById<View>(R.id.color3).performClick() }
        pressPastAd { a.addMark(a.findViewById(R.id.item_add_font)) }
        val o = BitmapFactory.decodeFile(awaitResult(a).getStringExtra("data:image_path"))
        val i = BitmapFactory.decodeFile(input.path)
        assertEquals(640 to 480, o.width to o.height)
        // The four corners stay within 40 per channel; shifts 0, 8 and 16 read blue, green and
        // red.
        for ((x, y) in listOf(20 to 20, 620 to 20, 20 to 460, 620 to 460)) {
            val (p, q) = i.getPixel(x, y) to o.getPixel(x, y)
            assertTrue("$x,$y", (0..16 step 8).all { abs((p shr it and 255) - (q shr it and 255)) < 40 })
        }
        val red = { c: Int -> Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60 }
        var added = 0
        // Counts red pixels in the centre band that the input lacked; more than 200 must appear.
        for (y in 200..280) for (x in 200..440) if (red(o.getPixel(x, y)) && !red(i.getPixel(x, y))) added++
        assertTrue("red $added", added > 200)
        // a picture mark picked with the crop step is the cropped picture
        openGallery(a.findViewById(R.id.item_add_image))
        // The gallery above opens only because openGallery reset its click clock; this pick
        // supplies a 100x50 file as the crop step's output.
        pick(input, cut = makePicture("cut", "100x50"))
        // Child 1, because the text bubble is child 0.
        val sticker = a.findViewById<FrameLayout>(R.id.mark_container).getChildAt(1)
        val bitmap = StickerView::class.java.getDeclaredField("bitmap").apply { isAccessible = true }.get(sticker) as Bitmap
        // The sticker's bitmap must be the 100x50 crop, not the 640x480 picture.
        assertEquals(100 to 50, bitmap.width to bitmap.height)
    }
}
