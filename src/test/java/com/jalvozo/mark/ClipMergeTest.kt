/*
 * Robolectric tests of the clip and merge screens, run on real videos made with ffmpeg and
 * measured with ffprobe. Clip reaches its screen through the home gallery pick. Merge first fills
 * a fake MediaStore provider with two videos, then starts MainActivity, so the merge screen lists
 * them. The clip and merge tests press the screen's button twice to get past the reward ad, then
 * wait for the next activity and read the output from its videoPath extra.
 */
package com.jalvozo.mark

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvozo.mark.main.MergeVideoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The phone's videos as MediaStore lists them: made at test time. */
class Videos : ContentProvider() {
    override fun onCreate() = true
    /**
     * Builds one row per file in the shared list: the index as id, then name, path, a duration of
     * 1000 × (index + 3) ms and the file length. So merge3 and merge4 get 3000 and 4000 ms, their
     * real lengths. MatrixCursor.addRow throws unless the projection has exactly five columns.
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(p).apply { list.forEachIndexed { i, f -> addRow(arrayOf(i, f.name, f.path, 1000L * (i + 3), f.length())) } }
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    /**
     * Kept static so openMerge can set it before Robolectric creates the provider; each query
     * reads it afresh.
     */
    companion object { var list = listOf<File>() }
}

@RunWith(RobolectricTestRunner::class)
class ClipMergeTest {

    private fun seconds(path: String) = probe(path, "stream=duration").toDouble()

    /**
     * A position not yet laid out has no view holder and the !! throws, so the looper is idled
     * before taps.
     */
    private fun tap(rv: RecyclerView, vararg items: Int) =
        items.forEach { rv.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }

    /**
     * Flag 1 matches views by their visible text; the last match in the hierarchy is taken.
     */
    private fun button(from: android.app.Activity, text: String) =
        ArrayList<View>().also { from.window.decorView.findViewsWithText(it, text, 1) }.last()

    /** Thumbnails pick the start (second 1) then the end (second 3): the clip lasts 2 s. */
    @Test
    fun clip() {
        val act = openFromHome<ClipActivity>(R.id.iv_clip, makeVideo("clip", 5), 5000)
        ShadowLooper.idleMainLooper()
        tap(act.findViewById(R.id.rv_thumb), 1, 3)
        assertEquals("00:01 - 00:03", act.findViewById<TextView>(R.id.tv_range).text.toString())
        pressPastAd { button(act, "剪辑").performClick() }
        // The output's ffprobe duration must be 2 s, within 0.15 s.
        assertEquals(2.0, seconds(awaitResult(act).getStringExtra("videoPath")!!), 0.15)
    }

    private fun openMerge(): MergeVideoActivity {
        Videos.list = listOf(makeVideo("merge3", 3), makeVideo("merge4", 4))
        // Registers the provider under the media authority, where MediaStore queries go.
        Robolectric.setupContentProvider(Videos::class.java, "media")
        val main = startMain()
        main.findViewById<View>(R.id.iv_merge).performClick()
        return startNext<MergeVideoActivity>(main).also { ShadowLooper.idleMainLooper() }
    }

    /** Both listed videos tapped, merged: the lengths add up. */
    @Test
    fun merge() {
        val act = openMerge()
        tap(act.findViewById(R.id.rv_videos), 0, 1)
        pressPastAd { button(act, "合并").performClick() }
        assertEquals(7.0, seconds(awaitResult(act).getStringExtra("videoPath")!!), 0.15)
    }

    /** One selected: the rule's toast, and nothing starts, even past the ad's press. */
    @Test
    fun mergeNeedsTwo() {
        val act = openMerge()
        tap(act.findViewById(R.id.rv_videos), 0)
        repeat(2) { button(act, "合并").performClick() }
        assertEquals("请至少选择两个视频", ShadowToast.getTextOfLatestToast())
        // Ten rounds of 200 ms looper time plus 100 ms real sleep give any background work time to
        // post back before the test checks that no dialog or activity appeared.
        repeat(10) { shadowOf(act.mainLooper).idleFor(Duration.ofMillis(200)); Thread.sleep(100) }
        assertNull(ShadowDialog.getLatestDialog())
        assertNull(shadowOf(act).nextStartedActivity)
    }
}
