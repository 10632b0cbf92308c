/*
 * Robolectric tests, with native graphics, of MainActivity: start-up from the manifest's launcher
 * intent with a saved screenshot, switching between the bottom tabs, the exit dialog on back
 * press, and the feedback form's two toasts.
 */
package com.jalvozo.mark

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /** The start: the manifest's launcher entry, drawn to a PNG; then the tabs. */
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup runs the activity through its start, so the decor view has been laid out before it
        // is drawn.
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val root = main.window.decorView
        // createBitmap throws on a zero width or height, so this also fails if the decor view was
        // never measured.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The PNG is written under target, relative to the working directory, for a person to look
        // at; no assertion reads it.
        val png = File("target/screen.png").absoluteFile
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: $png")
        assertTrue(main.findViewById<View>(R.id.item1).isShown)

        main.findViewById<View>(R.id.menu2).performClick()
        // Idle so the tab switch completes before visibility is checked.
        ShadowLooper.idleMainLooper()
        val tips = main.findViewById<RecyclerView>(R.id.rv_skill)
        assertTrue(tips.isShown && tips.adapter!!.itemCount > 0)
        main.findViewById<View>(R.id.menu3).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(main.findViewById<View>(R.id.tv_feedback).isShown)
        // The tips list must be hidden once the third tab is shown.
        assertTrue(!tips.isShown)
    }

    @Test
    fun exitDialog() {
        val main = startMain()
        // Back does not finish the activity at once; it opens a confirmation dialog.
        main.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("确定要退出么？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Confirming must finish the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun feedback() {
        val main = startMain()
        main.findViewById<View>(R.id.menu3).performClick()
        ShadowLooper.idleMainLooper()
        main.findViewById<View>(R.id.tv_feedback).performClick()
        val feedback = startNext<FeedbackActivity>(main)
        val submit = feedback.findViewById<Button>(R.id.feedback_btn_submit)
        // With only the feedback text filled in, submit gives the submit_tips toast; once the QQ
        // field is filled too, it gives submit_success.
        feedback.findViewById<EditText>(R.id.feedback_edit_feedback).setText("加载太慢")
        submit.performClick()
        assertEquals(feedback.getString(R.string.submit_tips), ShadowToast.getTextOfLatestToast())
        feedback.findViewById<EditText>(R.id.feedback_edit_qq).setText("12345")
        submit.performClick()
        assertEquals(feedback.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast())
    }
}
