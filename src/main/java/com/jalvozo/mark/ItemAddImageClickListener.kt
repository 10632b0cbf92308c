/*
 * Picks one image from the gallery, with optional cropping, and places it on AddMarkActivity's
 * mark container as a movable StickerView. Each new sticker is added to both the container and the
 * activity's stickerViewList, and its delete callback removes it from both, so the two stay in
 * step. Editing is exclusive: the edit callback clears the edit frame of the previous current
 * sticker before marking the touched one.
 */
package com.jalvozo.mark

import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.jalvozo.mark.sticker.StickerView
import com.jalvozo.mark.utils.GlideEngine
import kotlinx.android.synthetic.main.activity_add_mark.*

class ItemAddImageClickListener(private val activity: AddMarkActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .maxSelectNum(1)
            .isEnableCrop(true)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>) {
                    // Takes the first result; the selector is limited to one image.
                    val media = result[0]
                    val view = StickerView(activity)
                    // Uses the cropped file when the user cropped, otherwise the original path.
                    view.setBitmap(BitmapFactory.decodeFile(if (media.isCut) media.cutPath else media.realPath))
                    view.setOperationListener(object : StickerView.OperationListener {
                        override fun onDeleteClick() {
                            activity.mark_container.removeView(view)
                            activity.stickerViewList.remove(view)
                        }

                        override fun onEdit(stickerView: StickerView) {
                            activity.mCurrentView?.setInEdit(false)
                            activity.mCurrentView = stickerView
                            stickerView.setInEdit(true)
                        }

                        override fun onTop(stickerView: StickerView) {
                        }
                    })
                    // Each sticker fills the whole container; its own touch handling limits hits
                    // to its drawn box.
                    activity.mark_container.addView(
                        view,
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
                    )
                    activity.stickerViewList.add(view)
                }

                override fun onCancel() {
                }
            })
    }
}
