/*
 * Robolectric tests of MainActivity's home screen. The first walks an entry through
 * PictureSelector: the click starts the gallery, pick hands the selection to the library's static
 * listener, and the screen started next must carry the picked path. The second opens a tip's web
 * page from the home list and leaves it by the top bar's back text.
 */
package com.jalvozo.mark

import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.qmuiteam.qmui.widget.QMUITopBar
import com.tool.ffmpeglib.entity.VideoEntity
import com.jalvozo.mark.model.skillData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /** An entry opens the gallery for its kind; the chosen item reaches its screen; item3 goes to the tips tab. */
    @Test
    fun entryTakesChosenVideoToItsScreen() {
        val video = makeVideo("home", 3)
        val main = startMain()
        main.findViewById<View>(R.id.iv_reverse).performClick()
        assertEquals(PictureSelectorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // PictureSelectionConfig is a shared singleton, so its chooseMode shows which kind of
        // media the last entry set the gallery up for.
        assertEquals(PictureMimeType.ofVideo(), PictureSelectionConfig.getInstance().chooseMode)
        pick(video, 3000)
        val screen = shadowOf(main).nextStartedActivity
        assertEquals(ReverseVideoActivity::class.java.name, screen.component!!.className)
        // The chosen video reaches the screen as the first VideoEntity in a list extra.
        val entity = screen.getParcelableArrayListExtra<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)!![0]
        assertEquals(video.path, entity.videoPath)

        main.findViewById<View>(R.id.item2).performClick()
        // item2 sets the gallery to pictures instead.
        assertEquals(PictureMimeType.ofImage(), PictureSelectionConfig.getInstance().chooseMode)
        main.findViewById<View>(R.id.item3).performClick()
        // Idle so the tab switch completes before the bottom bar is read.
        ShadowLooper.idleMainLooper()
        assertEquals(R.id.menu2, main.findViewById<BottomNavigationView>(R.id.nav_bar).selectedItemId)
    }

    @Test
    fun tipOpensWebPage() {
        val main = startMain()
        // Child 1 of the home tips list must stand for skillData[1]: its title appears in the bar
        // and its link is loaded.
        main.findViewById<LinearLayout>(R.id.skill_ll).getChildAt(1).performClick()
        val page = startNext<WebPage>(main)
        val bar = page.findViewById<QMUITopBar>(R.id.top_bar)
        assertEquals(skillData[1].title, bar.title.toString())
        assertEquals(skillData[1].link, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // the word beside the top bar's back shape goes back too
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is TextView && it.text == "返回" }.performClick()
        assertTrue(page.isFinishing)
    }
}
