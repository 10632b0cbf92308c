/*
 * Lets the user place text bubbles and image stickers over a playing video, then burns them into
 * the video as one overlay image. The video comes from the launching intent, and its size sets the
 * on-screen surface size. A MediaPlayer bound to the SurfaceView plays it, and tapping the surface
 * toggles pause. On the add-mark action the overlay container is drawn to a bitmap scaled to the
 * video width, saved to a file and passed with the video to AVEditor, whose callbacks drive a
 * progress dialog and then open the result in a player screen. Some taps may instead show a reward
 * ad through AdSdk, with this activity as the ad listener.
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
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.luck.picture.lib.tools.ScreenUtils
import com.luck.picture.lib.tools.ToastUtils
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog
import com.tool.ffmpeglib.AVEditor
import com.tool.ffmpeglib.callback.ExecuteCallback
import com.tool.ffmpeglib.entity.AVDraw
import com.tool.ffmpeglib.entity.AVVideo
import com.tool.ffmpeglib.entity.LogMessage
import com.tool.ffmpeglib.entity.OutputOption
import com.tool.ffmpeglib.entity.VideoEntity
import com.tool.ffmpeglib.entity.VideoInfo
import com.tool.ffmpeglib.util.VideoUitls
import com.jalvozo.mark.ad.AdSdk
import com.jalvozo.mark.sticker.BubbleInputDialog
import com.jalvozo.mark.sticker.BubbleTextView
import com.jalvozo.mark.sticker.StickerView
import com.jalvozo.mark.utils.FileUtils

import kotlinx.android.synthetic.main.activity_add_mark.*

import java.io.File
import kotlin.math.max

class AddMarkActivity : BaseActivity(), SurfaceHolder.Callback, TTAdNative.RewardVideoAdListener {

    /**
     * Read in onCreate from the video path; supplies the duration and the width and height used
     * both for sizing the surface and for scaling the overlay.
     */
    private var mVideoInfo: VideoInfo? = null

    var stickerViewList: MutableList<StickerView> = mutableListOf()
    /**
     * Filled by the add-font button and pruned by each bubble's delete action, so it matches the
     * bubbles in mark_container.
     */
    var textViewList: MutableList<BubbleTextView> = mutableListOf()
    var mediaPlayer: MediaPlayer? = null

    private val mThumbnail: MutableList<File> = mutableListOf()

    private var mStartTime: Long = 0
    private var mEndTime: Long = 0
    /**
     * Set from the video duration in onCreate.
     */
    private var mTotalTime: Long = 0

    var mCurrentView: StickerView? = null

    /**
     * The bubble currently in edit state; onEdit moves edit state from this one to the newly
     * touched bubble.
     */
    var mCurrentTextView: BubbleTextView? = null
    var mBubbleInputDialog: BubbleInputDialog? = null

    private var mVideoEntity: VideoEntity? = null

    /**
     * Starts false because surfaceChanged starts playback straight away.
     */
    private var mIsPaused = false

    /**
     * Counts addMark taps and decides which taps may go to an ad instead of rendering.
     */
    var adShowCnt = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_mark)
        val surfaceView = findViewById<SurfaceView>(R.id.surface)
        surfaceView.holder.addCallback(this)
        val button = top_bar.addLeftBackImageButton()
        button.setImageResource(R.drawable.back)
        button.setOnClickListener { finish() }
        top_bar.setTitle("添加水印")
        setTitle("添加水印")
        // Must succeed before the lookup below, which dereferences it with !! and throws if the
        // intent carried no entity.
        mVideoEntity = getVideoEntity()
        mBubbleInputDialog = BubbleInputDialog(this)
        // The finished text is set in white on the view passed back, which is cast to
        // BubbleTextView; any other view type would throw.
        mBubbleInputDialog?.setCompleteCallBack(object : BubbleInputDialog.CompleteCallBack {
            override fun onComplete(view: View?, str: String?) {
                (view as BubbleTextView).setText(str, Color.parseColor("#FFFFFF"))
            }
        })
        item_add_font.setOnClickListener {
            // Each tap adds a new full-size bubble centred in mark_container and records it so
            // addMark can reset its edit state.
            val bubbleTextView = BubbleTextView(this, Color.parseColor("#FFFFFF"), 0L)
            bubbleTextView.setBitmap(BitmapFactory.decodeResource(this.resources, R.mipmap.bubble_7_rb))
            bubbleTextView.setOperationListener(object : BubbleTextView.OperationListener {
                override fun onDeleteClick() {
                    mark_container.removeView(bubbleTextView)
                    textViewList.remove(bubbleTextView)
                }

                override fun onEdit(bubbleTextView: BubbleTextView) {
                    mCurrentTextView?.setInEdit(false)
                    mCurrentTextView = bubbleTextView
                    mCurrentTextView?.setInEdit(true)
                }

                override fun onClick(bubbleTextView: BubbleTextView) {
                    mBubbleInputDialog?.setBubbleTextView(bubbleTextView)
                    mBubbleInputDialog?.show()
                }

                override fun onTop(bubbleTextView: BubbleTextView) {
                }
            })
            mark_container.addView(bubbleTextView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            textViewList.add(bubbleTextView)
        }

        item_add_image.setOnClickListener(ItemAddImageClickListener(this))

        mVideoInfo = VideoUitls.getVideoInfo(mVideoEntity!!.videoPath)
        mTotalTime = mVideoInfo?.duration!!.toLong()
        changeSurfaceSize(mVideoInfo?.videoWidth!!.toInt(), mVideoInfo?.videoHeight!!.toInt())
        surface.setOnClickListener {
            if (mIsPaused) {
                iv_play_status.visibility = View.GONE
                mediaPlayer?.start()
            } else {
                iv_play_status.visibility = View.VISIBLE
                mediaPlayer?.pause()
            }
            mIsPaused = !mIsPaused
        }
    }

    private fun getVideoEntity(): VideoEntity? {
        if (intent != null) {
            if (intent.extras != null) {
                // Only the first entity is used; a missing extra gives null, while an empty list
                // throws IndexOutOfBoundsException.
                val mediaResult = intent.extras!!.getParcelableArrayList<VideoEntity>(VideoListsActivity.VIDEO_ENTITY)
                if (mediaResult != null) {
                    return mediaResult[0]
                }
            }
        }
        return null
    }

    fun addMark(view: View) {
        // adShowCnt is post-incremented, so with ads enabled taps 1, 4, 7 and so on show a reward
        // ad and render nothing, while the others render; with ads off every tap renders, but the
        // count still advances.
        if (adShowCnt++ % 3 == 0 && AdSdk.getInstance().isAdOpen(applicationContext)) {//这样可以走广告
            AdSdk.getInstance().showReward(this, this, true)
        } else {//这样屏蔽广告
            // Edit state is cleared so the container is drawn with no bubble or sticker in edit
            // state.
            for (stickerView in stickerViewList) {
                stickerView?.setInEdit(false)
            }
            for (bubbleTextView in textViewList) {
                bubbleTextView?.setInEdit(false)
            }
            // The whole overlay container is snapshotted with alpha, so areas without marks stay
            // transparent.
            val bitmap = Bitmap.createBitmap(mark_container.width, mark_container.height, Bitmap.Config.ARGB_8888)
            bitmap.setHasAlpha(true)
            val canvas = Canvas(bitmap)
            mark_container.draw(canvas)
            val matrix = Matrix()
            // A 540-px-wide container over a 1080-px-wide video gives 2.0, so the saved overlay is
            // 1080 wide and its height grows by the same factor.
            val scaleF = mVideoInfo!!.videoWidth!!.toFloat() / bitmap.width
            matrix.postScale(scaleF, scaleF);

            val bitmapScale = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            val sPath = FileUtils.saveBitmap(this, bitmapScale)


            val video = AVVideo(mVideoEntity!!.videoPath)

            // The overlay is placed at the video's top-left corner with the scaled bitmap's width
            // and height.
            video.addDraw(AVDraw(sPath, 0, 0, bitmapScale.width.toFloat(), bitmapScale.height.toFloat(), false))

            // The timestamp gives each export its own file name.
            val videoPath = "sdcard/aveditor/editor_" + System.currentTimeMillis() + ".mp4"
            val option = OutputOption(videoPath)
            val builder = QMUITipDialog.CustomBuilder(this)
            builder.setContent(R.layout.layout_progress)
            val dialog = builder.create()
            AVEditor.exec(video, option, object : ExecuteCallback {

                override fun onStart(executionId: Long?) {
                    dialog.show()
                }

                override fun onSuccess(executionId: Long) {
                    // After a 200 ms delay the dialog is closed and the exported file is opened in
                    // VideoPlayActivity as an external preview.
                    Handler().postDelayed({
                        dialog?.dismiss()
                        ToastUtils.s(this@AddMarkActivity, "添加水印成功")
                        val intent = Intent(this@AddMarkActivity, VideoPlayActivity::class.java)
                        intent.putExtra("videoPath", videoPath)
                        intent.putExtra("isExternalPreviewVideo", true)
                        startActivity(intent)
                    }, 200)

                }

                override fun onFailure(executionId: Long, error: String?) {
                    if (dialog != null) {
                        dialog?.dismiss()
                        ToastUtils.s(this@AddMarkActivity, error)
                    }
                }

                override fun onCancel(executionId: Long) {
                    dialog?.dismiss()
                }

                // Progress is shown in whole percent: 45.7 becomes the text "45/100" and a bar
                // value of 45.
                override fun onProgress(progress: Float) {
                    if (dialog != null && dialog.isShowing) {
                        val tvProgress = dialog.findViewById<TextView>(R.id.tv_progress)
                        val progressBar = dialog.findViewById<QMUIProgressBar>(R.id.progress_bar)
                        tvProgress?.setText(String.format("%s/%s", progress.toInt(), 100))
                        progressBar?.setProgress(progress.toInt())
                    }
                }

                override fun onFFmpegExecutionMessage(message: LogMessage?) {
                    Log.e("onFFmpegExecution", message.toString())
                }

            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mThumbnail.clear()
    }

    /**
     * Runs once the surface has a size. Any earlier player is stopped and released before a new
     * one is prepared synchronously on this thread and started on the surface.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        if (mVideoEntity == null) return

        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
        }

        mediaPlayer = MediaPlayer()
        mediaPlayer?.apply {
            setDataSource(mVideoEntity?.videoPath)
            setDisplay(holder)
            prepare()
            start()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    /**
     * The player is released and nulled together with the surface, so the next surfaceChanged
     * builds a fresh one.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    // Fits the surface into its container while keeping the video's aspect ratio
    private fun changeSurfaceSize(videoWidth: Int, videoHeight: Int) {
        // Posted so the container has been laid out and its height is known.
        surface_container.post {
            val containerHeight = surface_container.height
            val containerWidth = ScreenUtils.getScreenWidth(this)
            val widthRatio = videoWidth.toFloat() / containerWidth.toFloat()
            val heightRatio = videoHeight.toFloat() / containerHeight.toFloat()
            // The larger ratio makes the video fit both ways: a 1920x1080 video in a 1080-wide,
            // 1200-high container gives ratios 1.78 and 0.9, so the surface becomes 1080x607,
            // centred by the 0.5 biases.
            val ratio = max(widthRatio, heightRatio)

            val params = surface.layoutParams as ConstraintLayout.LayoutParams
            params.width = (videoWidth / ratio).toInt()
            params.height = (videoHeight / ratio).toInt()
            params.verticalBias = 0.5f
            params.horizontalBias = 0.5f
            surface.layoutParams = params
        }
    }

    override fun onError(code: Int, message: String?) {
    }

    /**
     * Once a reward ad has loaded it is shown on this activity; a null ad shows nothing.
     */
    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
        ad?.showRewardVideoAd(this)
    }

    override fun onRewardVideoCached() {
    }
}
