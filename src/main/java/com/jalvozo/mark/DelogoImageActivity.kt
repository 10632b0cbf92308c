/*
 * Lets the user mark a rectangle on a still image and runs AVEditor.delogo on that area, writing a
 * new JPEG. onCreate decodes the image from the first VideoEntity in the intent, fits the preview
 * to the screen, and turns overlay drags into image-pixel values stored in x, y, w and h. delogo
 * sends those values to AVEditor and tracks progress in a dialog; on success it opens
 * PictureResultActivity with the output path. Every third delogo call, starting with the first,
 * shows a reward ad instead of editing when ads are open, and onRewardVideoAdLoad plays that ad.
 */
package com.jalvozo.mark

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.QMUITopBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.VideoEntity
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.crop.OverlayView
import com.jalvozo.mark.crop.OverlayViewChangeListener
import com.jalvozo.mark.main.PictureResultActivity

class DelogoImageActivity : BaseActivity(), TTAdNative.RewardVideoAdListener {

    /**
     * Set once in onCreate; delogo dereferences it with !!, so a null entity throws there.
     */
    private var mVideoEntity: VideoEntity? = null
    /**
     * x, y, w and h hold the marked rectangle in image pixels and stay 0 until the overlay first
     * reports a change.
     */
    private var x:Float = 0f
    private var y:Float = 0f
    private var w:Float = 0f
    private var h:Float = 0f
    /**
     * Counts delogo calls, including those that went to an ad, and decides when the next ad is
     * due.
     */
    private var adShowCnt = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delogo_image)
        val topBar = findViewById<QMUITopBar>(R.id.top_bar)
        val backButton = topBar.addLeftBackImageButton()
        backButton.setImageResource(R.drawable.back)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        topBar.setTitle("图片去除水印")
        title = "去除水印"
        // entity
        mVideoEntity = getVideoEntity()
        // The variable is non-null, so a null decode result, such as from an unreadable path,
        // throws here.
        val bitmap: Bitmap = BitmapFactory.decodeFile(mVideoEntity?.videoPath)

        val videoWidth = bitmap.width
        val videoHeight = bitmap.height
        //调整view size
        changeSurfaceSize(videoWidth, videoHeight)
        //显示
        var ivOriginal = findViewById<ImageView>(R.id.iv_origin)
        ivOriginal.setImageBitmap(bitmap)
        var cropContainer = findViewById<FrameLayout>(R.id.crop_container)
        var overlayView = findViewById<OverlayView>(R.id.over_view)
        overlayView.setTargetAspectRatio(1.0f)
        overlayView.processStyledAttributes()
        overlayView.setOverlayViewChangeListener(object : OverlayViewChangeListener {
            override fun onCropRectUpdated(cropRect: RectF?) {
                // Maps overlay coordinates to image pixels using the height ratio alone; with an
                // image 2000 px high in a 1000 px container, scale is 2, so a left edge at 150
                // gives x = 300.
                var scale = videoHeight.toFloat() / cropContainer.height
                x = cropRect!!.left * scale
                y = cropRect.top * scale
                w = cropRect.width() * scale
                h = cropRect.height() * scale
            }
        })

    }

    private fun getVideoEntity(): VideoEntity? {
        if (intent != null && intent.extras != null) {
            // Only the first entity is used; an empty list throws at index 0.
            val videoEntities = intent.extras!!.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)
            if (videoEntities != null) {
                return videoEntities[0]
            }
        }
        return null
    }

    fun delogo(view: View) {
        // reward ad while adShowCnt is a multiple of 3
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {
            AdSdk.getInstance().showReward(this, this, true)
            return
        }
        // The timestamp keeps output names distinct for calls made in different milliseconds.
        var targetPath = "sdcard/DCIM/Camera/editor_${System.currentTimeMillis()}.jpg"
        val builder = QMUITipDialog.CustomBuilder(this)
        builder.setContent(R.layout.layout_progress)
        // The dialog is created here but shown only when AVEditor reports onStart.
        val dialog = builder.create()
        AVEditor.delogo(
            mVideoEntity!!.videoPath,
            targetPath,
            x,
            y,
            w,
            h,
            object : ExecuteCallback {
                override fun onStart(executionId: Long?) {
                    dialog.show()
                }

                override fun onProgress(progress: Float) {
                    if (dialog != null && dialog.isShowing()) {
                        val progressBar = dialog.findViewById<QMUIProgressBar>(R.id.progress_bar)
                        val tvProgress = dialog.findViewById<TextView>(R.id.tv_progress)
                        if (tvProgress != null) {
                            // The progress value is truncated to a whole number and shown as a
                            // fraction of 100.
                            tvProgress.setText(String.format("%s/%s", progress.toInt(), 100))
                        }
                        if (progressBar != null) {
                            progressBar.progress = progress.toInt()
                        }
                    }
                }

                override fun onSuccess(executionId: Long) {
                    // The 200 ms delay comes before the dialog is dismissed and the result screen
                    // opens.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            dialog?.dismiss()
                            ToastUtils.s(this@DelogoImageActivity, "去除水印")

                            val intent =
                                Intent(
                                    this@DelogoImageActivity,
                                    PictureResultActivity::class.java
                                )
                            // The result screen receives the written file path under this key.
                            intent.putExtra("data:image_path", targetPath)
                            startActivity(intent)
                        }

                    }, 200)
                }

                override fun onFailure(executionId: Long, error: String?) {
                    if (dialog != null) {
                        dialog.dismiss()
                        ToastUtils.s(this@DelogoImageActivity, error)
                    }
                }

                override fun onCancel(executionId: Long) {
                    if (dialog != null) {
                        dialog.dismiss()
                    }
                }

                override fun onFFmpegExecutionMessage(logMessage: LogMessage?) {
                    Log.e("onFFmpegExecution", "${logMessage}")
                }
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Scales the preview by the larger of the two image-to-screen ratios, so the whole image fits
     * within the screen width and the screen height minus 300 px; images smaller than that space
     * are enlarged. For example, a 2000×1000 image on a 1080×2000 screen gives ratios 0.588 and
     * 1.852, so the view becomes 1080×540.
     */
    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        // get screen size
        val screenWidth: Int = ScreenUtils.getScreenWidth(this)
        val screenHeight: Int = ScreenUtils.getScreenHeight(this) - 300

        // calculate scale factor
        val heightRatio = videoHeight.toFloat() / screenHeight
        val widthRatio = videoWidth.toFloat() / screenWidth
        val ratio = kotlin.math.max(heightRatio, widthRatio)

        // calc view size
        var params = findViewById<ImageView>(R.id.iv_origin).getLayoutParams() as ConstraintLayout.LayoutParams
        params.width = (videoWidth / ratio).toInt()
        params.height = (videoHeight / ratio).toInt()
        params.verticalBias = 0.5f
        params.horizontalBias = 0.5f
        findViewById<ImageView>(R.id.iv_origin).setLayoutParams(params)
    }

    override fun onError(code: Int, message: String?) {

    }

    override fun onRewardVideoCached() {

    }

    /**
     * Plays the ad as soon as it loads; the delogo call that requested it returned without
     * editing, so the edit happens on a later call.
     */
    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        //开始播放激励视频
        if (ad != null)
            ad.showRewardVideoAd(this@DelogoImageActivity)
    }
}
