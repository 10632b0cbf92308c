/*
 * Builds the home screen: it inflates the layout, fills a list of SkillView rows from skillData,
 * and attaches a handler to each tool tile. Most tools follow one path: open PictureSelector for a
 * single gallery item, turn the chosen LocalMedia into VideoEntity objects, put them in a Bundle
 * under VideoListsActivity.VIDEO_ENTITY and start the matching editing screen. The merge tile
 * starts its screen directly, and two tiles hand control to MainActivity. Every listener is
 * attached in onViewCreated, so none can run before the view exists.
 */
package com.jalvozo.mark.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.tool.ffmpeglib.entity.VideoEntity
import com.jalvozo.mark.AddMarkActivity
import com.jalvozo.mark.ClipActivity
import com.jalvozo.mark.CropActivity
import com.jalvozo.mark.DelogoActivity
import com.jalvozo.mark.DelogoImageActivity
import com.jalvozo.mark.ImageAddMarkActivity
import com.jalvozo.mark.MainActivity
import com.jalvozo.mark.R
import com.jalvozo.mark.ReverseVideoActivity
import com.jalvozo.mark.SpeedVideoActivity
import com.jalvozo.mark.VideoListsActivity
import com.jalvozo.mark.WebPage
import com.jalvozo.mark.model.skillData
import com.jalvozo.mark.utils.GlideEngine
import com.jalvozo.mark.widget.SkillView

/**
 * Keeps no state of its own; everything a tool screen needs travels in the Intent extras.
 */
class HomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing true would add it twice.
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adds one SkillView per skillData entry to skill_ll, in list order; an empty list leaves
        // the container empty.
        for (item in skillData) {
            val skillView = SkillView(requireActivity())
            skillView.setData(item)
            requireView().findViewById<LinearLayout>(R.id.skill_ll).addView(skillView)
        }
        // Uses the same extra keys as SkillAdapter, so WebPage opens a fixed title and page here
        // instead of a Skill's.
        requireView().findViewById<ImageView>(R.id.banner).setOnClickListener {
            startActivity(Intent(activity, WebPage::class.java).apply {
                putExtra("data:title", "视频剪辑技巧")
                putExtra("data:link", "https://notes.example/fx/video-editing-tips")
            })
        }
        requireView().findViewById<LinearLayout>(R.id.item1).setOnClickListener {
            addVideoMark()
        }
        requireView().findViewById<LinearLayout>(R.id.item2).setOnClickListener {
            addImageMark()
        }
        // Casting activity to MainActivity means this fragment must be hosted by MainActivity;
        // under any other host the cast throws ClassCastException.
        requireView().findViewById<LinearLayout>(R.id.item3).setOnClickListener {
            (activity as MainActivity).setPos(1)
        }
        requireView().findViewById<ImageView>(R.id.iv_clip).setOnClickListener {
            clipVideo()
        }
        // Calls selectTab rather than setPos, with the same index 1 and the same hosting rule as
        // item3.
        requireView().findViewById<TextView>(R.id.tv_more).setOnClickListener {
            (activity as MainActivity).selectTab(1)
        }
        // Each remaining tile calls one private method below; all of them except mergeVideo open
        // the picker first.
        requireView().findViewById<ImageView>(R.id.iv_merge).setOnClickListener { mergeVideo() }
        requireView().findViewById<ImageView>(R.id.iv_delogo).setOnClickListener { delogo() }
        requireView().findViewById<ImageView>(R.id.iv_delogo_image)
            .setOnClickListener { delogoImage() }
        requireView().findViewById<ImageView>(R.id.iv_crop).setOnClickListener { cropVideo() }
        requireView().findViewById<ImageView>(R.id.video_speed).setOnClickListener { speedVideo() }
        requireView().findViewById<ImageView>(R.id.iv_reverse).setOnClickListener { reverseVideo() }
    }

    /**
     * Picks one video of at least three seconds, with preview off and thumbnails loaded through
     * GlideEngine, and forwards it to SpeedVideoActivity. reverseVideo, cropVideo, delogo,
     * addVideoMark and clipVideo use the same picker settings and differ only in the screen they
     * start.
     */
    private fun speedVideo() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                // maxSelectNum(1) limits the result to at most one item, but the loop converts
                // whatever list arrives. The Long id is narrowed with toInt, and realPath,
                // duration and size are passed through unchanged.
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    // ArrayList(mData) copies the entities into the ArrayList type that
                    // putParcelableArrayList requires; the receiving screen must read the same
                    // VIDEO_ENTITY key.
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, SpeedVideoActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                // Cancelling the picker does nothing, so the user stays on the home screen; every
                // picker below behaves the same way on cancel.
                override fun onCancel() {
                }
            })
    }

    /**
     * Same single-video pick and conversion as speedVideo; the entity list goes to
     * ReverseVideoActivity.
     */
    private fun reverseVideo() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, ReverseVideoActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Same pick and conversion as speedVideo, ending in CropActivity.
     */
    private fun cropVideo() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, CropActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Opens the gallery for images, not videos, but still wraps the chosen image in a VideoEntity,
     * so DelogoImageActivity reads it through the same VIDEO_ENTITY key as the video tools.
     */
    private fun delogoImage() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, DelogoImageActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Single-video pick like speedVideo, forwarded to DelogoActivity.
     */
    private fun delogo() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, DelogoActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Image picker that sets only maxSelectNum, so every other option keeps PictureSelector's
     * default; the picked image travels as a VideoEntity to ImageAddMarkActivity.
     */
    private fun addImageMark() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .maxSelectNum(1)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, ImageAddMarkActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Reached from the item1 tile; same video pick as speedVideo, forwarded to AddMarkActivity.
     */
    private fun addVideoMark() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, AddMarkActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * Starts MergeVideoActivity with no extras, so that screen obtains its own input; it uses
     * context where the picker callbacks use activity, and in a fragment both refer to the host
     * activity.
     */
    private fun mergeVideo() {
        startActivity(Intent(context, MergeVideoActivity::class.java))
    }

    /**
     * Reached from iv_clip; the same single-video pick, handed to ClipActivity under the
     * VIDEO_ENTITY key.
     */
    private fun clipVideo() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofVideo())
            .maxSelectNum(1)
            .videoMinSecond(3)
            .isPreviewVideo(false)
            .imageEngine(GlideEngine.createGlideEngine())
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: List<LocalMedia>) {
                    val mData = mutableListOf<VideoEntity>()
                    result.forEach {
                        mData.add(
                            VideoEntity(
                                it.id.toInt(),
                                it.fileName,
                                it.realPath,
                                it.duration,
                                it.size,
                                true
                            )
                        )
                    }
                    val bundle = Bundle()
                    bundle.putParcelableArrayList(VideoListsActivity.VIDEO_ENTITY, ArrayList(mData))
                    startActivity(Intent(activity, ClipActivity::class.java).apply {
                        putExtras(bundle)

                    })
                }

                override fun onCancel() {
                }
            })
    }
}
