// Stands in for the Kotlin Android Extensions synthetic view accessors (absent in Kotlin 2).
package kotlinx.android.synthetic.main.activity_add_mark

import android.app.Activity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvozo.mark.R
import com.qmuiteam.qmui.widget.QMUITopBar

/**
 * Each of these getters calls findViewById again on every read, with nothing cached, so it finds a
 * view only after the activity's content holding that id is set. A view of another class than the
 * declared type fails with a cast error.
 */
val Activity.top_bar: QMUITopBar get() = findViewById(R.id.top_bar)
val Activity.item_add_font: View get() = findViewById(R.id.item_add_font)
val Activity.item_add_image: View get() = findViewById(R.id.item_add_image)
val Activity.mark_container: FrameLayout get() = findViewById(R.id.mark_container)
val Activity.surface: SurfaceView get() = findViewById(R.id.surface)
val Activity.surface_container: ConstraintLayout get() = findViewById(R.id.surface_container)
val Activity.iv_play_status: ImageView get() = findViewById(R.id.iv_play_status)
