package com.jalvozo.mark

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.DoubleUtils
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Media made at test time with Debian's ffmpeg. */
fun ffmpeg(vararg args: String) {
    // Error output is merged into the output, so check's failure shows ffmpeg's message. Reading
    // it all before waitFor keeps a full pipe from blocking the process.
    val p = ProcessBuilder(listOf("ffmpeg", "-v", "error", "-y") + args).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { out }
}

fun makeVideo(name: String, seconds: Int = 5, size: String = "320x240"): File {
    val f = File("target/media/$name.mp4").absoluteFile
    f.parentFile.mkdirs()
    // testsrc at 10 fps plus a sine audio track; -t bounds both, since sine never ends by itself.
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=$size:rate=10", "-f", "lavfi", "-i", "sine=frequency=440",
        "-t", "$seconds", "-pix_fmt", "yuv420p", f.path)
    return f
}

fun makePicture(name: String, size: String = "320x240"): File {
    val f = File("target/media/$name.png").absoluteFile
    f.parentFile.mkdirs()
    ffmpeg("-f", "lavfi", "-i", "testsrc=size=$size", "-frames:v", "1", f.path)
    return f
}

/** Runs the main looper until [done] holds (work runs on ffmpeg's thread and posts back). */
fun waitFor(seconds: Long = 60, done: () -> Boolean) {
    // The deadline uses the wall clock; each round also moves the looper's clock on 100 ms.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Plays the user's pick in PictureSelector's gallery, which the last click opened; [cut] is its crop step's output. */
fun pick(file: File, durationMs: Long = 0, cut: File? = null) {
    val media = LocalMedia().apply {
        id = 7; path = file.path; realPath = file.path; fileName = file.name; duration = durationMs; size = file.length()
        isCut = cut != null; cutPath = cut?.path
    }
    // The listener is the one set by the gallery that was opened last; if none was opened, this
    // fails.
    PictureSelectionConfig.listener.onResult(mutableListOf(media))
}

/** Clicks [v], which opens PictureSelector's gallery: it opens none within 800 ms of its last, by a clock that tests share. */
fun openGallery(v: View) {
    // The static click time is reset so that a second gallery opening in the same JVM is not
    // dropped.
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
    v.performClick()
}

/** Clicks a home entry, picks [file] in the gallery and builds the screen it starts. */
fun <T : Activity> openFromHome(entry: Int, file: File, durationMs: Long = 0): T {
    val main = startMain()
    openGallery(main.findViewById(entry))
    // The gallery's own start intent is taken off the queue, so startNext gets the editing screen.
    shadowOf(main).nextStartedActivity
    pick(file, durationMs)
    return startNext(main)
}

@Suppress("UNCHECKED_CAST")
fun <T : Activity> startNext(from: Activity): T {
    val intent: Intent = shadowOf(from).nextStartedActivity
    val cls = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** A press of an editing screen's button: the first goes to the reward ad. */
fun pressPastAd(press: () -> Unit) {
    press(); press()
}

/** Waits for the screen's result: the activity it opens next. */
fun awaitResult(from: Activity): Intent {
    var next: Intent? = null
    // Each read takes the intent off the queue, so the result must be kept here.
    waitFor { next = shadowOf(from).nextStartedActivity; next != null }
    return next!!
}

fun probe(file: String, entries: String): String {
    // Only the first video stream is read; nw=1:nk=1 prints bare values one per line, such as
    // "320\n240".
    val p = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entries,
        "-of", "default=nw=1:nk=1", file).start()
    return p.inputStream.bufferedReader().readText().trim()
}
