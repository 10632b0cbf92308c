/*
 * Lets the user place movable text bubbles and picked images over a still image, then flattens
 * everything into one bitmap at the image's own width and saves it. onCreate reads the first
 * VideoEntity from the intent, decodes its path into the base ImageView, sizes that view to fit,
 * and wires the add-text, add-image and color buttons. Each overlay is added to mark_container and
 * tracked in stickerViewList or textViewList. addMark later walks those lists to clear edit state
 * before drawing. colorStr is shared state: the swatches set it, and both new bubbles and the text
 * dialog read it.
 */
package com.jalvozo.mark

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.tools.ScreenUtils
import com.qmuiteam.qmui.widget.QMUITopBar
import com.tool.ffmpeglib.entity.VideoEntity
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.main.PictureResultActivity
import com.jalvozo.mark.sticker.BubbleInputDialog
import com.jalvozo.mark.sticker.BubbleTextView
import com.jalvozo.mark.sticker.StickerView
import com.jalvozo.mark.utils.FileUtils
import com.jalvozo.mark.utils.GlideEngine
import java.io.File

/**
 * Serves as the reward-ad listener, passed to AdSdk.showReward from addMark, and as the click
 * listener for the seven color swatches.
 */
class ImageAddMarkActivity : BaseActivity(), TTAdNative.RewardVideoAdListener, View.OnClickListener {

    var mediaPlayer: MediaPlayer? = null
    private var mTotalTime: Long = 0
    private var mStartTime: Long = 0
    private var mEndTime: Long = 0
    private var mIsPaused = false
    private val mThumbnail = mutableListOf<File>()
    var mBubbleInputDialog: BubbleInputDialog? = null
    /**
     * The bubble currently in edit mode; onEdit swaps it so at most one bubble is marked as
     * editing at a time.
     */
    var mCurrentTextView: BubbleTextView? = null
    /**
     * Same role as mCurrentTextView, but for image stickers.
     */
    var mCurrentView: StickerView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_add_mark)
        var button = findViewById<QMUITopBar>(R.id.top_bar).addLeftBackImageButton()
        button.setImageResource(R.drawable.back)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@ImageAddMarkActivity.finish()
            }
        })
        findViewById<QMUITopBar>(R.id.top_bar).setTitle("图片添加水印")
        setTitle("图片添加水印")
        // Must run before the decode below, which reads mVideoEntity's path.
        mVideoEntity = getVideoEntity()
        mBubbleInputDialog = BubbleInputDialog(this)
        mBubbleInputDialog?.setCompleteCallBack(object : BubbleInputDialog.CompleteCallBack {
            // Text confirmed in the dialog is applied with the current colorStr, so a swatch
            // picked after the bubble was made still takes effect on the next edit.
            override fun onComplete(view: View?, s: String?) {
                (view as BubbleTextView).setText(s, Color.parseColor(colorStr))
            }

        })
        findViewById<LinearLayout>(R.id.item_add_font).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var colorInt = Color.parseColor(colorStr)
                // A new bubble takes the color chosen at creation time.
                var bubbleView = BubbleTextView(this@ImageAddMarkActivity, colorInt, 0)
                bubbleView.setBitmap(
                        BitmapFactory.decodeResource(
                                resources,
                                R.mipmap.bubble_7_rb
                        )
                )
                bubbleView.setOperationListener(object : BubbleTextView.OperationListener {
                    override fun onDeleteClick() {
                        // The bubble is dropped from both the container and textViewList, so
                        // addMark and the swatch handler no longer touch it.
                        findViewById<FrameLayout>(R.id.mark_container).removeView(bubbleView)
                        textViewList.remove(bubbleView)
                    }

                    override fun onEdit(bubbleTextView: BubbleTextView?) {
                        // The previous bubble leaves edit mode before the new one enters it.
                        mCurrentTextView?.setInEdit(false)
                        mCurrentTextView = bubbleTextView
                        mCurrentTextView?.setInEdit(true)
                    }

                    override fun onTop(bubbleTextView: BubbleTextView?) {

                    }

                    override fun onClick(bubbleTextView: BubbleTextView?) {
                        mBubbleInputDialog?.setBubbleTextView(bubbleTextView)
                        mBubbleInputDialog?.show()
                    }

                })
                // MATCH_PARENT with center gravity makes each overlay span the whole
                // mark_container.
                findViewById<FrameLayout>(R.id.mark_container).addView(
                        bubbleView,
                        FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                Gravity.CENTER
                        )
                )
                textViewList.add(bubbleView)
            }

        })

        findViewById<LinearLayout>(R.id.item_add_image).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                PictureSelector.create(this@ImageAddMarkActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .maxSelectNum(1)
                    .isEnableCrop(true)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .forResult(object : OnResultCallbackListener<LocalMedia?> {
                        override fun onResult(result: MutableList<LocalMedia?>) {
                            val view = StickerView(this@ImageAddMarkActivity)
                            // Only one item can be picked (maxSelectNum(1)), so result[0] is used.
                            // The cropped file is decoded when cropping happened, otherwise the
                            // original path.
                            val bitmap = BitmapFactory.decodeFile(result[0]?.let { if (it.isCut) it.cutPath else it.realPath })
                            view.setBitmap(bitmap)
                            findViewById<FrameLayout>(R.id.mark_container).addView(
                                    view,
                                    FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            Gravity.CENTER
                                    )
                            )
                            stickerViewList.add(view)
                            view.setOperationListener(object : StickerView.OperationListener {
                                override fun onDeleteClick() {
                                    findViewById<FrameLayout>(R.id.mark_container).removeView(view)
                                    stickerViewList.remove(view)
                                }

                                override fun onEdit(stickerView: StickerView?) {
                                    mCurrentView?.setInEdit(false)
                                    mCurrentView = stickerView
                                    mCurrentView?.setInEdit(true)
                                }

                                override fun onTop(stickerView: StickerView?) {

                                }

                            })
                        }

                        override fun onCancel() {

                        }

                    })
            }

        })

        // The decoded pixel size is kept in bW and bH. bW later sets the saved image's width.
        var bitmap = BitmapFactory.decodeFile(mVideoEntity?.videoPath)
        bW = bitmap.width
        bH = bitmap.height
        findViewById<ImageView>(R.id.surface).setImageBitmap(bitmap)
        changeSurfaceSize(bW, bH)
        // Each swatch is handled by onClick, which reads the swatch's tag as a color string.
        findViewById<FrameLayout>(R.id.color1).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.color2).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.color3).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.color4).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.color5).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.color6).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.color7).setOnClickListener(this)
    }

    private var mVideoEntity: VideoEntity? = null
    var stickerViewList = mutableListOf<StickerView>()
    var textViewList = mutableListOf<BubbleTextView>()
    var bW: Int = 100
    var bH: Int = 100
    /**
     * Returns the first VideoEntity in the VIDEO_ENTITY list, or null when there is no intent, no
     * extras or no list.
     */
    private fun getVideoEntity(): VideoEntity? {
        if (intent != null) {
            if (intent.extras != null) {
                val bundle = intent.extras
                val select = bundle!!.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)
                if (select != null) {
                    return select[0]
                }
            }
            return null
        }
        return null
    }

    /**
     * Counts taps on addMark and decides when the reward ad is shown instead of saving.
     */
    var adShowCnt = 0

    fun addMark(view: View) {
        // Post-increment means taps with count 0, 3, 6… show the ad when ads are open and return
        // without saving. With ads open, the first tap shows the ad and the second tap saves.
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            AdSdk.getInstance().showReward(this, this, true)
            return
        }
        // All overlays leave edit mode so they are drawn in their non-editing state.
        stickerViewList.forEach {
            it.setInEdit(false)
        }
        textViewList.forEach {
            it.setInEdit(false)
        }
        // The capture is exactly the size of mark_container, not the base image.
        var bitmap = Bitmap.createBitmap(
                findViewById<FrameLayout>(R.id.mark_container).width,
                findViewById<FrameLayout>(R.id.mark_container).height,
                Bitmap.Config.ARGB_8888
        )
        bitmap.setHasAlpha(true)
        val canvas = Canvas(bitmap)
        // Shifting the canvas by mark_container's left and top offsets moves that box to the
        // bitmap origin. Drawing surface_container then captures the base image and overlays
        // within that box.
        findViewById<FrameLayout>(R.id.mark_container).let { canvas.translate(-it.left.toFloat(), -it.top.toFloat()) }
        findViewById<ConstraintLayout>(R.id.surface_container).draw(canvas)
        val m = Matrix()
        // Scales the capture so its width matches the source image. For example, a 2000-pixel-wide
        // image shown in a 1000-pixel container gives scale 2.0 and a 2000-pixel-wide output. The
        // height is scaled by the same factor.
        val scale = bW.toFloat() / bitmap.width
        m.postScale(scale, scale)
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
        // The saved file's path is handed to PictureResultActivity under the "data:image_path"
        // extra.
        val savePath = FileUtils.saveBitmap(this, bitmap)
        val intent = Intent(this, PictureResultActivity::class.java)
        intent.putExtra("data:image_path", savePath)
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        mThumbnail.clear()
    }

    /**
     * Posted so surface_container's height is read after layout. The width comes from the screen
     * width instead.
     */
    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        findViewById<View>(R.id.surface_container)
            .post(object : Runnable {
                override fun run() {
                    val containerHeight = findViewById<View>(R.id.surface_container).height
                    val containerWidth = ScreenUtils.getScreenWidth(this@ImageAddMarkActivity)
                    val yScale = videoHeight.toFloat() / containerHeight
                    val xScale = videoWidth.toFloat() / containerWidth
                    // scale by the maximum of xScale and yScale:
                    val scale = Math.max(yScale, xScale)
                    var layoutParams =
                            findViewById<ImageView>(R.id.surface).layoutParams as ConstraintLayout.LayoutParams

                    layoutParams.width = (videoWidth / scale).toInt()
                    layoutParams.height = (videoHeight / scale).toInt()
                    // Biases of 0.5 center the resized image in the container.
                    layoutParams.verticalBias = 0.5f
                    layoutParams.horizontalBias = 0.5f

                    findViewById<ImageView>(R.id.surface).layoutParams = layoutParams

                }
            })
    }

    /**
     * Ad load errors are ignored, so addMark's early return leaves nothing saved on that tap.
     */
    override fun onError(code: Int, message: String?) {

    }

    /**
     * A loaded reward ad is shown immediately.
     */
    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        if (ad != null) {
            ad.showRewardVideoAd(this)
        }
    }

    override fun onRewardVideoCached() {

    }

    override fun onClick(view: View?) {
        // The swatch's tag becomes the shared color and is pushed to every existing bubble. It is
        // later passed to Color.parseColor, so it must be a parseable color string.
        colorStr = view?.tag.toString()
        textViewList?.forEach {
            it.updateFontColor(colorStr)
        }
    }

    /**
     * White until a swatch is chosen.
     */
    var colorStr = "#FFFFFF"
}
